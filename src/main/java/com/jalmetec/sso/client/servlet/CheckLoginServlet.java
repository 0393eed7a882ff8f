/*
 * Answers login-check requests by handing them to a CheckLoginBean and writing the bean's result
 * back through HttpResponseUtil. At init it puts the web application's content path, and an
 * optional config location, into static SsoClientUtils fields, and only then initialises the bean.
 * Each GET or POST first obeys the global forbidden flag. It then branches on the configured mode:
 * SSO mode runs ssoCheckLogic, and AD or DB mode runs localModelCheckLogic. Based on the result
 * code it may run a plugin checkpoint or attach an ssoReturnUrl before the result is written.
 */
package com.jalmetec.sso.client.servlet;

import com.jalmetec.sso.client.beans.CheckLoginBean;
import com.jalmetec.sso.client.beans.LoginReturnEnum;
import com.jalmetec.sso.client.beans.SsoClientUtils;
import com.jalmetec.sso.client.beans.SsoLogger;
import com.jalmetec.sso.client.beans.SsoPluginReturnVo;
import com.jalmetec.sso.client.utils.CookiesUtil;
import com.jalmetec.sso.client.utils.HttpResponseUtil;
import com.jalmetec.sso.client.utils.URLTool;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.Principal;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CheckLoginServlet extends HttpServlet {
	/**
	 * Created together with the servlet and initialised once, by initProcess, before any request
	 * is handled.
	 */
	private CheckLoginBean checkLoginBean = new CheckLoginBean();

	/**
	 * Every use of the bean in this class goes through this method rather than the field, so a
	 * subclass that overrides it replaces the bean everywhere, init included.
	 */
	protected CheckLoginBean getCheckLoginBean() {
		return checkLoginBean;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		ssoLoginCheck(req, resp);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		this.doGet(req, resp);
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// Runs after super.init, so the servlet's own config is already stored when the static
		// paths and the bean are set up.
		initProcess(config);
	}

	/**
	 * 检查是否需要登录
	 * 
	 * @param servletRequest
	 * @param servletResponse
	 * @throws IOException
	 * @throws ServletException
	 */
	protected void ssoLoginCheck(ServletRequest servletRequest,
			ServletResponse servletResponse) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		// The global switch that SsoForbiddenSystemServlet toggles; while it is set, every check
		// is answered with the IS_FORBIDDEN code before any cookie or mode is looked at.
		if (SsoClientUtils.IS_FORBIDDEN) {
			SsoPluginReturnVo returnVo = new SsoPluginReturnVo();
			returnVo.setResCode(LoginReturnEnum.IS_FORBIDDEN.getResCode());
			returnVo.setResDesc(LoginReturnEnum.getResDesc(LoginReturnEnum.IS_FORBIDDEN.getResCode()));
			HttpResponseUtil.returnMessage(returnVo, response);
			return;
		}

		// Bound to the original request, not to the header wrapper created below, and shared by
		// every exeCheckPoint call in this method.
		CookiesUtil cookiesUtil = new CookiesUtil(request, response);
		// Stays null if TOOKEN_SAVE_MODE is neither head nor attr, and the request then gets the
		// error reply for its mode.
		SsoPluginReturnVo returnVo = null;
		// 如果是SSO模式
		if (SsoClientUtils.AD_OR_DB_MODE.equals("SSO")) {
			// token-save-mode="head"
			if (SsoClientUtils.TOOKEN_SAVE_MODE.equals("head")) {
				// In head mode the request is wrapped with an empty principal map, so the loginid
				// and wd_sso_menuInfo headers are read from that map instead of from the client's
				// headers; true is passed only in this mode.
				request = new SSOHttpServletRequest(request,new HashMap<String, Principal>());
				returnVo = getCheckLoginBean().ssoCheckLogic(request, response, true);

			} else if (SsoClientUtils.TOOKEN_SAVE_MODE
					.equals("attr")) { // token-save-mode="attr"
				returnVo = getCheckLoginBean().ssoCheckLogic(request, response,	false);
			}
			// Reached when the token mode is not recognised, or when the bean itself returns null.
			if (returnVo == null) {
				returnVo = new SsoPluginReturnVo();
				returnVo.setResCode(LoginReturnEnum.SSO_CHECK_ERROR.getResCode());
				returnVo.setResDesc(LoginReturnEnum.getResDesc(LoginReturnEnum.SSO_CHECK_ERROR.getResCode()));
				HttpResponseUtil.returnMessage(returnVo, response);
				return;
			}
			// 用户登录成功
			if (returnVo.getResCode() == LoginReturnEnum.LOGIN_SUCESS.getResCode()) {
				// 插件检查点： SSO登录成功后
				getCheckLoginBean().exeCheckPoint("SSO", "success", cookiesUtil);
				HttpResponseUtil.returnMessage(returnVo, response);
				return;
			}
			// 跨域Cookie重定向(用户登录成功)
			else if (returnVo.getResCode() == LoginReturnEnum.CROSS_DOMAIN_REDIRECT.getResCode()) {
				// The cross-domain redirect is sent as it is, with no checkpoint.
				HttpResponseUtil.returnMessage(returnVo, response);
				return;
			}
			// 该用户被列为禁止访问(含用户名和系统名均在settinglist.xml配置文件中)
			else if (returnVo.getResCode() == LoginReturnEnum.ACCESS_DENY_NOTIN_SETTINGLIS
					.getResCode()) {
				// 插件检查点： SSO登录检查失败（非域用户、Cookie无效）
				getCheckLoginBean().exeCheckPoint("SSO", "false", cookiesUtil);
				HttpResponseUtil.returnMessage(returnVo, response);
				return;
			}
			// 仅用户名列入配置文件中该用户被列为禁止访问
			else if (returnVo.getResCode() == LoginReturnEnum.ACCESS_DENY_NOTIN_SYS
					.getResCode()) {
				// 插件检查点： SSO登录检查失败（非域用户、Cookie无效）
				getCheckLoginBean().exeCheckPoint("SSO", "false", cookiesUtil);
				HttpResponseUtil.returnMessage(returnVo, response);
				return;
			}
			// 仅系统域名列入配置文件中该用户被列为禁止访问
			else if (returnVo.getResCode() == LoginReturnEnum.ACCESS_DENY_NOTIN_OTHER
					.getResCode()) {
				// Unlike the other two deny codes, this one replies without running the false
				// checkpoint.
				HttpResponseUtil.returnMessage(returnVo, response);
				return;
			}
			// Cookie无法通过完整性验证
			else if (returnVo.getResCode() == LoginReturnEnum.COOKIE_IVALID_NO
					.getResCode()) {
				// 插件检查点： SSO登录检查失败（非域用户、Cookie无效）
				getCheckLoginBean().exeCheckPoint("SSO", "false", cookiesUtil);
				HttpResponseUtil.returnMessage(returnVo, response);
				return;
			}
			// Cookie数据在完整性验证过程中被修改
			else if (returnVo.getResCode() == LoginReturnEnum.COOKIE_IVALID_MODIFIED
					.getResCode()) {
				// 插件检查点： SSO登录检查失败（非域用户、Cookie无效）
				getCheckLoginBean().exeCheckPoint("SSO", "false", cookiesUtil);
				HttpResponseUtil.returnMessage(returnVo, response);
				return;
			}
			// Cookie过期
			else if (returnVo.getResCode() == LoginReturnEnum.COOKIE_IVALID_EXPIRE
					.getResCode()) {
				// 插件检查点： SSO登录检查失败（非域用户、Cookie无效）
				getCheckLoginBean().exeCheckPoint("SSO", "false", cookiesUtil);
				HttpResponseUtil.returnMessage(returnVo, response);
				return;
			}
			// 销毁主域，当前登录用户只能以访客身份访问
			else if (returnVo.getResCode() == LoginReturnEnum.LOGOUT
					.getResCode()) {
				// 插件检查点： SSO登录检查失败（非域用户、Cookie无效）
				getCheckLoginBean().exeCheckPoint("SSO", "false", cookiesUtil);
				HttpResponseUtil.returnMessage(returnVo, response);
				return;
			}
			// forward值(取主域返回的forward值)
			else if (returnVo.getResCode() == LoginReturnEnum.CHECK_FORWARD.getResCode()) {
				// 插件检查点： SSO登录检查成功
				getCheckLoginBean().exeCheckPoint("SSO", "for_value", cookiesUtil);
				// The return URL is the servlet path plus any query string, e.g. /check with a=1
				// gives /check?a=1; the context path and the path info are not included.
				String tempurl = request.getServletPath();
				if (request.getQueryString() != null) {
					tempurl = new StringBuilder(tempurl).append("?")
							.append(request.getQueryString()).toString();
				}
				returnVo.setInfo("ssoReturnUrl", tempurl);
				HttpResponseUtil.returnMessage(returnVo, response);
				return;
			}
			// SSO校验通过的
			else if (returnVo.getResCode() == LoginReturnEnum.CHECK_PASS
					.getResCode()) {
				// A result code that matches none of these branches leaves the method without
				// writing any response.
				HttpResponseUtil.returnMessage(returnVo, response);
				return;
			}
		}
		// 如果是本地身份模式
		else if (SsoClientUtils.AD_OR_DB_MODE.equals("AD")
				|| SsoClientUtils.AD_OR_DB_MODE.equals("DB")) { // local-auth-mode
			// ="AD" or mode ="DB"
			String logonPage = SsoClientUtils.LOGON_URL; // local_model logonpage url
			String homePage = SsoClientUtils.DEFAULT_URL; // local_model homepage url
			String strReturnUrl = request.getParameter("ReturnUrl"); // local_model returnURL from page url
			if (strReturnUrl == null || strReturnUrl.equals("")) {
				strReturnUrl = request.getRequestURL().toString();
				if (request.getQueryString() != null
						&& !request.getQueryString().equals(""))
					strReturnUrl += "?" + request.getQueryString();
			}

			// 用户将被重定向至本地登陆页面
			if (logonPage != null && homePage != null) {
				// token-save-mode="head"
				if (SsoClientUtils.TOOKEN_SAVE_MODE
						.equals("head")) {
					// Same header wrapping as in SSO mode; true tells the bean that head mode is
					// in use.
					request = new SSOHttpServletRequest(request,new HashMap<String, Principal>());
					returnVo = getCheckLoginBean().localModelCheckLogic(request,response, true);
				} else if (SsoClientUtils.TOOKEN_SAVE_MODE
						.equals("attr")) {
					// token-save-mode="attr"
					returnVo = getCheckLoginBean().localModelCheckLogic(request,response, false);
				}
				// The null case covers an unknown token mode or a bean that returns nothing, as in
				// SSO mode.
				if (returnVo == null) {
					returnVo = new SsoPluginReturnVo();
					returnVo.setResCode(LoginReturnEnum.LOCAL_CHECK_ERROR.getResCode());
					returnVo.setResDesc(LoginReturnEnum.getResDesc(LoginReturnEnum.LOCAL_CHECK_ERROR.getResCode()));
					HttpResponseUtil.returnMessage(returnVo, response);
					return;
				}
				// Checkpoints in this branch always pass AD as the mode name, in DB mode as well.
				// None of these branches returns early, because nothing follows them.
				if (returnVo.getResCode() == LoginReturnEnum.LOGIN_SUCESS
						.getResCode()) { // 登录成功
					// 插件检查点： 本地登录成功后
					getCheckLoginBean().exeCheckPoint("AD","success", cookiesUtil);
					HttpResponseUtil.returnMessage(returnVo, response);
				} else if (returnVo.getResCode() == LoginReturnEnum.CHECK_PASS
						.getResCode()) {
					HttpResponseUtil.returnMessage(returnVo, response);
				} else if (returnVo.getResCode() == LoginReturnEnum.CHECK_FORWARD
						.getResCode()) { // forward值(取主域返回的forward值)
					// 插件检查点： AD/DB登录检查成功
					getCheckLoginBean().exeCheckPoint("AD", "for_value", cookiesUtil);

					// Same context-relative return URL as in the SSO branch.
					String tempurl = request.getServletPath();
					if (request.getQueryString() != null) {
						tempurl = new StringBuilder(tempurl).append("?")
								.append(request.getQueryString()).toString();
					}

					returnVo.setInfo("ssoReturnUrl", tempurl);
					HttpResponseUtil.returnMessage(returnVo, response);
				}
				// 非域用户或者Cookie无效，将跳转登陆页面
				else {
					// 插件检查点： AD/DB登录检查失败（非域用户、Cookie无效）
					getCheckLoginBean().exeCheckPoint("AD", "false", cookiesUtil);
					// 将返回Url(访问地址)Encode后
					String url = new StringBuilder(request.getContextPath()).append(logonPage).append("?ReturnUrl=")
							.append(URLTool.encodeURL(strReturnUrl)).toString();
					// Any other code, an unknown one included, is rewritten to
					// LOCAL_LOGIN_ERROR_NOUSERINFO. It carries the logon URL, built as context
					// path + LOGON_URL + ?ReturnUrl= + the encoded strReturnUrl.
					returnVo.setResCode(LoginReturnEnum.LOCAL_LOGIN_ERROR_NOUSERINFO.getResCode());
					returnVo.setResDesc(LoginReturnEnum.getResDesc(LoginReturnEnum.LOCAL_LOGIN_ERROR_NOUSERINFO.getResCode()));
					returnVo.setInfo("ssoReturnUrl", url);
					HttpResponseUtil.returnMessage(returnVo, response);
					return;
				}
			}
			// 登录页面不存在
			else {
				// Reached when either LOGON_URL or DEFAULT_URL is null; no bean check is made.
				returnVo = new SsoPluginReturnVo();
				returnVo.setResCode(LoginReturnEnum.LOCAL_LOGIN_ERROR_NOPAGE.getResCode());
				returnVo.setResDesc(LoginReturnEnum.getResDesc(LoginReturnEnum.LOCAL_LOGIN_ERROR_NOPAGE.getResCode()));
				HttpResponseUtil.returnMessage(returnVo, response);
			}
		}
	}


	/**
	 * 初始化相应参数
	 * 
	 * @param config
	 * @throws ServletException
	 */
	private void initProcess(ServletConfig config) throws ServletException {
		// Only a containerType that contains WEBLOGIC, in any letter case, takes the class-loader
		// path route.
		String containerType = config.getInitParameter("containerType");
		if (containerType != null
				&& containerType.toUpperCase().contains("WEBLOGIC")) {
			String weblogicPath = "";
			try {
				weblogicPath = config.getServletContext().getResource("/")
						.getPath();

				weblogicPath = getClass().getClassLoader().getResource("/")
						.getPath();

				// Cuts the class-loader root first before "classes" and then before "WEB-INF",
				// e.g. /srv/app/WEB-INF/classes/ becomes /srv/app/. If either marker is missing,
				// substring throws an exception that the MalformedURLException handler does not
				// catch.
				weblogicPath = weblogicPath.substring(0,
						weblogicPath.indexOf("classes"));
				weblogicPath = weblogicPath.substring(0,
						weblogicPath.indexOf("WEB-INF"));
				SsoClientUtils.CONTENT_PAHT = weblogicPath;
			} catch (MalformedURLException e) {
				SsoLogger.error(e);
			}

		} else {
			// Other containers use getRealPath, which the servlet API lets return null when the
			// application is not unpacked to disk.
			SsoClientUtils.CONTENT_PAHT = config.getServletContext()
					.getRealPath("/");
		}
		String configLocation = config.getInitParameter("configLocation");
		// A blank or whitespace-only configLocation leaves the CONFIG_LOCATION already held in
		// place.
		if (configLocation != null && configLocation.trim().length() > 0) {
			SsoClientUtils.CONFIG_LOCATION = configLocation;
		}
		// Called only after CONTENT_PAHT and CONFIG_LOCATION are assigned; moving it earlier would
		// change what those fields hold when the bean initialises.
		getCheckLoginBean().init();
	}

	@Override
	public void destroy() {

	}

}
