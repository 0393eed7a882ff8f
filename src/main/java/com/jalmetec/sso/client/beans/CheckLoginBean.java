package com.jalmetec.sso.client.beans;

import com.jalmetec.sso.client.servlet.LocalModelDBValidataionImpl;
import com.jalmetec.sso.client.servlet.SSOHttpServletRequest;
import com.jalmetec.sso.client.utils.Base64Tools;
import com.jalmetec.sso.client.utils.ConfigUtil;
import com.jalmetec.sso.client.utils.CookiesUtil;
import com.jalmetec.sso.client.utils.DES3Tools;
import com.jalmetec.sso.client.utils.MD5Helper;
import com.jalmetec.sso.client.utils.NumberTools;
import com.jalmetec.sso.client.utils.RandomValidateCode;
import com.jalmetec.sso.client.utils.URLTool;

import java.io.File;
import java.security.Principal;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 登录校验:SSO令牌校验与本地(AD/DB)登录
 */
public class CheckLoginBean {
	/**
	 * 令牌的cookie名,也是主域转回时的参数名
	 */
	public static final String TOKEN_NAME = "sso_session_id";

	/**
	 * 记住密码的cookie名
	 */
	public static final String USER_COOKIE = "jalmetec_sso_user";

	/**
	 * 按SsoClientUtils.CONFIG_LOCATION读取配置
	 */
	public void init() {
		// Errors are only logged. A failure part way leaves earlier settings replaced and later
		// ones unchanged.
		try {
			new ConfigUtil().loadConfig();
		} catch (Exception e) {
			SsoLogger.error(e);
		}
	}

	/**
	 * 读取指定的配置文件
	 */
	public void init(File settingFile) {
		// Changes the shared static location, so every later load uses this file, not just this
		// bean.
		SsoClientUtils.CONFIG_LOCATION = settingFile.getAbsolutePath();
		init();
	}

	/**
	 * 请求地址所属的域名配置,不在列表中时为null
	 */
	public Map<String, Object> getDomain(String requestURL) {
		// First matching pattern wins, so list order decides overlaps; find() matches anywhere in
		// the URL, not the whole URL.
		for (Map<String, Object> domain : SsoClientUtils.DOMAIN_LIST) {
			if (((Pattern) domain.get("regex")).matcher(requestURL).find()) {
				return domain;
			}
		}
		return null;
	}

	public SsoPluginReturnVo ssoCheckLogic(HttpServletRequest request, HttpServletResponse response, boolean head) {
		return ssoCheckLogic(request, response, head, 1);
	}

	/**
	 * SSO令牌校验
	 * 
	 * @param head 用户信息放入请求头(true)或请求属性(false)
	 * @param modelType 1 页面, 2 前端调用
	 */
	public SsoPluginReturnVo ssoCheckLogic(HttpServletRequest request, HttpServletResponse response, boolean head,
			int modelType) {
		CookiesUtil cookiesUtil = new CookiesUtil(request, response);
		Map<String, Object> domain = getDomain(request.getRequestURL().toString());
		if (domain == null) {
			// With no matching domain, the first configured domain supplies the login URL; with an
			// empty list no ssoReturnUrl is added.
			return fail(LoginReturnEnum.ACCESS_DENY_NOTIN_SETTINGLIS,
					SsoClientUtils.DOMAIN_LIST.isEmpty() ? null : SsoClientUtils.DOMAIN_LIST.get(0), 2, request, modelType);
		}
		// Checked before any token handling, so logout works even with a missing or bad token.
		if ("3".equals(request.getParameter("flag"))) {
			cookiesUtil.deleteCookie(TOKEN_NAME);
			return fail(LoginReturnEnum.LOGOUT, domain, 1, request, modelType);
		}
		// A token in the query string takes precedence over the cookie; forward records which
		// source it came from.
		String token = request.getParameter(TOKEN_NAME);
		boolean forward = token != null;
		if (!forward) {
			token = cookiesUtil.getCookie(TOKEN_NAME);
		}
		if (token == null) {
			return fail(LoginReturnEnum.CROSS_DOMAIN_REDIRECT, domain, 1, request, modelType);
		}
		// A present but blank token counts as invalid rather than absent.
		if (token.trim().equals("")) {
			return fail(LoginReturnEnum.COOKIE_IVALID_NO, domain, 1, request, modelType);
		}
		// token = BASE64(loginid|systems|expire|menuInfo).MD5(BASE64部分+KEY)
		String[] parts = token.split("\\.");
		String[] fields;
		long expire;
		try {
			// Any failure here (wrong part count, signature mismatch, bad Base64, fewer than three
			// fields, non-numeric expiry) is reported as a modified token.
			if (parts.length != 2 || !MD5Helper.GetMD5(parts[0] + SsoClientUtils.KEY).equals(parts[1])) {
				throw new IllegalArgumentException();
			}
			// Limit 4 keeps any '|' inside menuInfo in the last field, e.g. "u|A,B|1700|x|y" gives
			// menuInfo "x|y".
			fields = new String(Base64Tools.getFromBASE64(parts[0]), "UTF-8").split("\\|", 4);
			expire = Long.parseLong(fields[2]);
		} catch (Exception e) {
			return fail(LoginReturnEnum.COOKIE_IVALID_MODIFIED, domain, 1, request, modelType);
		}
		// expire is compared with epoch milliseconds.
		if (expire < System.currentTimeMillis()) {
			return fail(LoginReturnEnum.COOKIE_IVALID_EXPIRE, domain, 1, request, modelType);
		}
		// fields[1] is the comma-separated system code list; blank means no system is allowed.
		if (fields[1].trim().equals("")) {
			return fail(LoginReturnEnum.ACCESS_DENY_NOTIN_OTHER, domain, 2, request, modelType);
		}
		// Exact match per entry; spaces are not trimmed, so "A, B" does not match "B".
		if (!Arrays.asList(fields[1].split(",")).contains(SsoClientUtils.SYSTEM_CODE)) {
			return fail(LoginReturnEnum.ACCESS_DENY_NOTIN_SYS, domain, 2, request, modelType);
		}
		// menuInfo is optional; a three-field token gives an empty string.
		setUser(request, head, fields[0], fields.length > 3 ? fields[3] : "");
		// A token from the query string is stored as a session cookie (maxAge -1) so later
		// requests read it from the cookie.
		if (forward) {
			cookiesUtil.addCookie(TOKEN_NAME, token, -1);
			return result(LoginReturnEnum.CHECK_FORWARD);
		}
		// The session remembers the last accepted token, so only the first request with a new
		// cookie token reports LOGIN_SUCESS; repeats report CHECK_PASS.
		HttpSession session = request.getSession();
		if (token.equals(session.getAttribute(TOKEN_NAME))) {
			return result(LoginReturnEnum.CHECK_PASS);
		}
		session.setAttribute(TOKEN_NAME, token);
		return result(LoginReturnEnum.LOGIN_SUCESS);
	}

	/**
	 * 本地(AD/DB)登录校验
	 */
	public SsoPluginReturnVo localModelCheckLogic(HttpServletRequest request, HttpServletResponse response,
			boolean head) {
		// An existing session login skips the form fields entirely.
		HttpSession session = request.getSession();
		Object loginid = session.getAttribute("loginid");
		if (loginid != null) {
			setUser(request, head, loginid.toString(), "");
			return result(LoginReturnEnum.CHECK_PASS);
		}
		String userName = request.getParameter("LocalModelUserName");
		String userPwd = request.getParameter("LocalModelUserPwd");
		// Read before the removal below so this request can still be checked against it.
		Object code = session.getAttribute(RandomValidateCode.RANDOMCODEKEY);
		if (userName != null) {
			session.removeAttribute(RandomValidateCode.RANDOMCODEKEY); // 验证码只用一次
		}
		// Short-circuit order: the directory or database is queried only after the code matches;
		// the code comparison ignores case.
		if (userName != null && userPwd != null
				&& code != null && code.toString().equalsIgnoreCase(request.getParameter("LocalModelValidateCode"))
				&& allowed("DB".equals(SsoClientUtils.AD_OR_DB_MODE) ? dbStatus(userName, userPwd)
						: adStatus(userName, userPwd))) {
			request.changeSessionId(); // 登录后换新的session id
			session.setAttribute("loginid", userName);
			// Only the exact text "true" turns on remember.
			boolean remember = "true".equals(request.getParameter("LocalModelRememberPwd"));
			try {
				DES3Tools des3 = new DES3Tools();
				des3.setKey(CookiesUtil._key);
				des3.setKeyiv(CookiesUtil._iv);
				// Cookie text is "name:True:password" or "name:False:", then 3DES-CBC encrypted,
				// Base64-encoded and kept 7 days (604800 s).
				String user = userName + (remember ? ":True:" + userPwd : ":False:");
				new CookiesUtil(request, response).addCookie(USER_COOKIE,
						Base64Tools.getBASE64(des3.des3EncodeCBC(user.getBytes("UTF-8"))), 7 * 24 * 60 * 60);
			} catch (Exception e) {
				// Cookie failure is only logged; the login itself still succeeds.
				SsoLogger.error(e);
			}
			setUser(request, head, userName, "");
			return result(LoginReturnEnum.LOGIN_SUCESS);
		}
		// Also returned when no form was posted, so a first visit gets the same code as a failed
		// login.
		return result(LoginReturnEnum.LOCAL_LOGIN_ERROR_NOUSERINFO);
	}

	/**
	 * 插件检查点:记录日志,失败时清除令牌cookie
	 */
	public void exeCheckPoint(String mode, String result, CookiesUtil cookiesUtil) {
		SsoLogger.info("checkpoint " + mode + " " + result);
		// Only the exact string "false" clears the token cookie.
		if ("false".equals(result)) {
			cookiesUtil.deleteCookie(TOKEN_NAME);
		}
	}

	private int dbStatus(String userName, String userPwd) {
		ServiceResult sr = new LocalModelDBValidataionImpl().LoginValidataion(userName, userPwd);
		// A failed service call maps to -1, which allowed() rejects; on success getData must hold
		// an Integer.
		return sr.getSuccess() ? (Integer) sr.getData() : -1;
	}

	/**
	 * AD中用户的userAccountControl;找不到用户或密码不对时为-1
	 */
	private int adStatus(String userName, String userPwd) {
		// Callers check userPwd for null before calling.
		if (userPwd.equals("")) {
			return -1; // 空密码会被LDAP当作匿名绑定
		}
		try {
			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL, SsoClientUtils.AD_SERVER);
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			// First bind uses the configured service account, decoded from Base64, only to find
			// the user's entry.
			env.put(Context.SECURITY_PRINCIPAL, new String(Base64Tools.getFromBASE64(SsoClientUtils.AD_USERNAME), "UTF-8"));
			env.put(Context.SECURITY_CREDENTIALS, new String(Base64Tools.getFromBASE64(SsoClientUtils.AD_PASSWORD), "UTF-8"));
			InitialDirContext ctx = new InitialDirContext(env);
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			controls.setReturningAttributes(new String[] { "userAccountControl" });
			// The user name is passed as a filter argument, so JNDI escapes LDAP special
			// characters; the searched value is name@AD_DOMAIN.
			NamingEnumeration<SearchResult> found = ctx.search(SsoClientUtils.AD_DIRECTORYPATH,
					"(userPrincipalName={0})", new Object[] { userName + "@" + SsoClientUtils.AD_DOMAIN }, controls);
			if (!found.hasMore()) {
				ctx.close();
				return -1;
			}
			// Only the first match is used.
			SearchResult user = found.next();
			ctx.close();
			// Second bind as the found entry's DN with the user's password; a wrong password
			// throws and yields -1.
			env.put(Context.SECURITY_PRINCIPAL, user.getNameInNamespace());
			env.put(Context.SECURITY_CREDENTIALS, userPwd);
			new InitialDirContext(env).close();
			// A missing userAccountControl attribute also throws and yields -1.
			return Integer.parseInt(user.getAttributes().get("userAccountControl").get().toString());
		} catch (Exception e) {
			SsoLogger.info("AD登录失败: " + e);
			return -1;
		}
	}

	/**
	 * Negative status means lookup or password failed; disabled or password-expired flags also
	 * reject.
	 */
	private boolean allowed(int status) {
		return status >= 0 && (status & UserAccountControlUtil.UF_ACCOUNTDISABLE) == 0
				&& (status & UserAccountControlUtil.UF_PASSWORD_EXPIRED) == 0;
	}

	/**
	 * 用户信息放入请求头(SSOHttpServletRequest)或请求属性
	 */
	private void setUser(HttpServletRequest request, boolean head, final String loginid, final String menuInfo) {
		if (head) {
			// Head mode needs the request to be an SSOHttpServletRequest, otherwise the cast
			// throws. Principal has the single method getName, so each lambda returns the value.
			Map<String, Principal> principals = ((SSOHttpServletRequest) request).getPrincipalMap();
			principals.put("loginid", () -> loginid);
			principals.put("wd_sso_menuInfo", () -> menuInfo);
		} else {
			request.setAttribute("loginid", loginid);
			request.setAttribute("wd_sso_menuInfo", menuInfo);
		}
	}

	private SsoPluginReturnVo result(LoginReturnEnum code) {
		SsoPluginReturnVo returnVo = new SsoPluginReturnVo();
		returnVo.setResCode(code.getResCode());
		returnVo.setResDesc(code.getResDesc());
		return returnVo;
	}

	/**
	 * 校验未通过:带上主域登录地址ssoReturnUrl
	 * 
	 * @param flag 1 登录, 2 拒绝访问
	 */
	private SsoPluginReturnVo fail(LoginReturnEnum code, Map<String, Object> domain, int flag,
			HttpServletRequest request, int modelType) {
		SsoPluginReturnVo returnVo = result(code);
		// Without a domain only the code and description are returned.
		if (domain != null) {
			StringBuffer returnUrl = request.getRequestURL();
			if (request.getQueryString() != null) {
				returnUrl.append("?").append(request.getQueryString());
			}
			// challengeNumber is a fresh 256-bit random number per redirect; ReturnUrl is encoded
			// so its own query stays one parameter.
			returnVo.setInfo("ssoReturnUrl", domain.get("loginUrl") + "?challengeNumber="
					+ NumberTools.getClientRandem(256) + "&flag=" + flag + "&systemCode=" + SsoClientUtils.SYSTEM_CODE
					+ "&modelType=" + modelType + "&ReturnUrl=" + URLTool.encodeURL(returnUrl.toString()));
		}
		return returnVo;
	}
}
