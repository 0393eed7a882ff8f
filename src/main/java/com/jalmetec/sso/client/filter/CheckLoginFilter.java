/*
 * Servlet filter that runs every request through a single sign-on or a local login check. init
 * stores the application root path, an optional config location and the database account policy in
 * shared SsoClientUtils fields, then initialises the CheckLoginBean. doFilter returns a fixed
 * notice page when the system is forbidden. Otherwise AD_OR_DB_MODE picks SSO or local (AD/DB)
 * checking, and TOOKEN_SAVE_MODE decides whether the request is wrapped first. The result code
 * then decides whether the request is passed on, forwarded or redirected, and whether a checkpoint
 * is recorded through exeCheckPoint.
 */
package com.jalmetec.sso.client.filter;

import com.jalmetec.sso.client.beans.CheckLoginBean;
import com.jalmetec.sso.client.beans.LoginReturnEnum;
import com.jalmetec.sso.client.beans.SsoClientUtils;
import com.jalmetec.sso.client.beans.SsoLogger;
import com.jalmetec.sso.client.beans.SsoPluginReturnVo;
import com.jalmetec.sso.client.servlet.SSOHttpServletRequest;
import com.jalmetec.sso.client.utils.ConnnectDbTools;
import com.jalmetec.sso.client.utils.CookiesUtil;
import com.jalmetec.sso.client.utils.HttpResponseUtil;
import com.jalmetec.sso.client.utils.URLTool;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.Principal;
import java.util.HashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CheckLoginFilter implements Filter {

	/**
	 * One bean per filter instance, shared by every request this filter handles and initialised
	 * once in init.
	 */
	private CheckLoginBean checkLoginBean = new CheckLoginBean();
	
	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {

		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;

		// While forbidden, each request gets only the notice page and the chain is never called.
		if (SsoClientUtils.IS_FORBIDDEN) {
			RedirectTipUrl(response);
			
			return;
		}
		
		// Built once per request so that every exeCheckPoint call below uses the same cookie
		// helper.
		CookiesUtil cookiesUtil = new CookiesUtil(request, response);
		SsoPluginReturnVo returnVo = null;
		// Modes are compared as exact strings; a mode other than "SSO", "AD" or "DB" matches no
		// branch, so nothing is written and the chain is not called.
		if (SsoClientUtils.AD_OR_DB_MODE.equals("SSO")) {
			// 先执行登录校验
			if (SsoClientUtils.TOOKEN_SAVE_MODE.equals("head")) {
				// In head mode the request is wrapped with an empty principal map, and the check
				// gets true; this wrapped request is the one passed down the chain.
				request = new SSOHttpServletRequest(request, new HashMap<String,Principal>());
				returnVo = getCheckLoginBean().ssoCheckLogic(request, response, true);
			} else if (SsoClientUtils.TOOKEN_SAVE_MODE.equals("attr")) {
				returnVo = getCheckLoginBean().ssoCheckLogic(request, response, false);
			}
			
			// A TOOKEN_SAVE_MODE other than "head" or "attr" also leaves returnVo null, so it ends
			// in a 500 response.
			if(returnVo == null) {
				SsoLogger.error("SSO登录校验cookie异常");
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}
			
			// Codes not matched below, and ACCESS_DENY_NOTIN_OTHER, leave the response untouched
			// and do not call the chain.
			if (returnVo.getResCode() == LoginReturnEnum.LOGIN_SUCESS.getResCode()) { // 用户已正常登录
				getCheckLoginBean().exeCheckPoint("SSO", "success", cookiesUtil);
				filterChain.doFilter(request,response); 
			}  else if (returnVo.getResCode() == LoginReturnEnum.CROSS_DOMAIN_REDIRECT.getResCode()) { // 跨域跳转
				// A cross-domain redirect records no checkpoint, unlike the denial and cookie
				// cases that follow.
				response.sendRedirect(returnVo.getString("ssoReturnUrl"));
			}  else if (returnVo.getResCode() == LoginReturnEnum.ACCESS_DENY_NOTIN_SETTINGLIS.getResCode()) { // 用户所属角色没配置在当前系统角色列表中
				getCheckLoginBean().exeCheckPoint("SSO", "false", cookiesUtil);
				response.sendRedirect(returnVo.getString("ssoReturnUrl"));
			}   else if (returnVo.getResCode() == LoginReturnEnum.ACCESS_DENY_NOTIN_SYS.getResCode()) { // 应用系统不在用户所属角色的系统列表里面
				getCheckLoginBean().exeCheckPoint("SSO", "false", cookiesUtil);
				response.sendRedirect(returnVo.getString("ssoReturnUrl"));
			}  else if (returnVo.getResCode() == LoginReturnEnum.ACCESS_DENY_NOTIN_OTHER.getResCode()) { // 用户没有配置角色，不做处理
			} else if (returnVo.getResCode() == LoginReturnEnum.COOKIE_IVALID_NO.getResCode()) { // Cookie验证用户已经退出
				getCheckLoginBean().exeCheckPoint("SSO", "false", cookiesUtil);
				response.sendRedirect(returnVo.getString("ssoReturnUrl"));
			} else if (returnVo.getResCode() == LoginReturnEnum.COOKIE_IVALID_MODIFIED.getResCode()) { // Cookie非法修改
				getCheckLoginBean().exeCheckPoint("SSO", "false", cookiesUtil);
				response.sendRedirect(returnVo.getString("ssoReturnUrl"));
			} else if (returnVo.getResCode() == LoginReturnEnum.COOKIE_IVALID_EXPIRE.getResCode()) { // Cookie非法过期
				getCheckLoginBean().exeCheckPoint("SSO", "false", cookiesUtil);
				response.sendRedirect(returnVo.getString("ssoReturnUrl"));
			} else if (returnVo.getResCode() ==  LoginReturnEnum.LOGOUT.getResCode()) {	//登出请求，需要返回页面登出。
				getCheckLoginBean().exeCheckPoint("SSO", "false", cookiesUtil);
				response.sendRedirect(returnVo.getString("ssoReturnUrl"));
			}else if (returnVo.getResCode() == LoginReturnEnum.CHECK_FORWARD.getResCode()) { //转发url
				// Forwards to the same servlet path with the original query string, for example
				// "/page?x=1".
				String tempurl= request.getServletPath() + "?" +request.getQueryString();
				RequestDispatcher rdsp = request.getRequestDispatcher(tempurl);
				rdsp.forward(request,
						response); 
			} else if (returnVo.getResCode() == LoginReturnEnum.CHECK_PASS.getResCode()) {//已经登录，放过
				filterChain.doFilter(request,response); 
			} 
				
		} else if (SsoClientUtils.AD_OR_DB_MODE.equals("AD") || SsoClientUtils.AD_OR_DB_MODE.equals("DB")) {

			String logon_page = SsoClientUtils.LOGON_URL;
			String home_page = SsoClientUtils.DEFAULT_URL;
			String strReturnUrl = request.getParameter("ReturnUrl");
			if (strReturnUrl == null || strReturnUrl.equals("")) {
				strReturnUrl = request.getRequestURL().toString();
				if(request.getQueryString() != null && !request.getQueryString().equals("")){
					strReturnUrl=strReturnUrl+"?"+request.getQueryString();
				}
				
			}
			// A missing login or home page is only logged; the check still runs.
			if (logon_page == null || home_page == null) {
				
				SsoLogger.error("没有指定登录页面或主页");
			}
			

			// 先执行登录校验
			if (SsoClientUtils.TOOKEN_SAVE_MODE.equals("head")) {
				request = new SSOHttpServletRequest(request, new HashMap<String,Principal>());
				returnVo = getCheckLoginBean().localModelCheckLogic(request, response, true);
			} else if (SsoClientUtils.TOOKEN_SAVE_MODE.equals("attr")) {
				returnVo = getCheckLoginBean().localModelCheckLogic(request, response, false);
			}
			
			// As in SSO mode, an unrecognised TOOKEN_SAVE_MODE reaches this branch with returnVo
			// still null.
			if(returnVo == null) {
				
				SsoLogger.error("本地校验登录异常");
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}
				
			if (returnVo.getResCode() == LoginReturnEnum.LOGIN_SUCESS.getResCode()) { // 用户已正常登录
				getCheckLoginBean().exeCheckPoint("AD", "success", cookiesUtil);
				
				filterChain.doFilter(request,response); 
			} 
			else if (returnVo.getResCode() == LoginReturnEnum.CHECK_PASS.getResCode()) {//已经登录，放过
				filterChain.doFilter(request,response);
			} 
			else if (returnVo.getResCode() == LoginReturnEnum.CHECK_FORWARD.getResCode()) {//转发url
				// Only local mode records a checkpoint with "for_value" before forwarding.
				getCheckLoginBean().exeCheckPoint("AD", "for_value", cookiesUtil);
			
				String tempurl= request.getServletPath() + "?" +request.getQueryString();
				RequestDispatcher rdsp = request.getRequestDispatcher(tempurl);
				rdsp.forward(request,response); 
			} 
			else {
				// Every other code is treated as not logged in: a checkpoint is recorded and the
				// browser goes to the login page under the context path, e.g. "/app" +
				// "/login.jsp?ReturnUrl=" plus the return URL encoded by URLTool.
				getCheckLoginBean().exeCheckPoint("AD", "false", cookiesUtil);
				String url = request.getContextPath() + logon_page +
						 "?ReturnUrl="+ URLTool.encodeURL(strReturnUrl);
				response.sendRedirect(url);
				return;
			} 
			
		}
	}
    
		   
	@Override
	public void destroy() {
	}


	/**
	 * 读取后台配置文件
	 */
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

		String containerType = filterConfig.getInitParameter("containerType");
		// The container type is matched case-insensitively, so "weblogic" and "WebLogic12" both
		// take this branch.
		if (containerType != null && containerType.toUpperCase().contains("WEBLOGIC")) {
			String weblogic_path = "";
			try {
				weblogic_path = filterConfig.getServletContext().getResource("/").getPath();
				// The root is cut from the class-loader path. For example,
				// "/srv/app/WEB-INF/classes/" becomes "/srv/app/WEB-INF/" and then "/srv/app/".
				weblogic_path = this.getClass().getClassLoader().getResource("/").getPath();
				weblogic_path = weblogic_path.substring(0, weblogic_path.indexOf("classes"));
				weblogic_path = weblogic_path.substring(0, weblogic_path.indexOf("WEB-INF"));

				SsoClientUtils.CONTENT_PAHT = weblogic_path;
			} catch (MalformedURLException e) {
				SsoLogger.error(e);
			}

		}else {
			// Other containers take the real path of the context root directly.
			SsoClientUtils.CONTENT_PAHT = filterConfig.getServletContext().getRealPath("/");
		}
		// 取web.xml中配置文件相对于ClassPath的位置信息
		String configLocation = filterConfig.getInitParameter("configLocation");
		// A blank or missing configLocation keeps the current CONFIG_LOCATION.
		if (configLocation != null && configLocation.trim().length() > 0) {
			SsoClientUtils.CONFIG_LOCATION = configLocation;
		}
		// 初始化已在web.xml中配置的bean里参数设置
		getCheckLoginBean().init();
		// 读取数据库中的帐号策略
		try {
			// A failure here is only logged, so ACCOUNT_POLICY keeps its earlier value and init
			// still completes.
			ConnnectDbTools bean = new ConnnectDbTools();
			SsoClientUtils.ACCOUNT_POLICY = bean.getDbPasswordAccountPolicy();
		} catch (Exception e) {
			SsoLogger.error(e);
		}
	}

	
	
	/**
	 * @return the checkLoginBean
	 */
	protected CheckLoginBean getCheckLoginBean() {
		return checkLoginBean;
	}
	
	/**
	 * 跳转到提示页面
	 * @param response 返回数据
	 * @throws IOException io异常
	 */
	public void RedirectTipUrl(HttpServletResponse response) throws IOException {

		// Builds a fixed HTML notice page with inline styles; it uses no request data.
		StringBuffer sb = new StringBuffer();
		sb.append("<html xmlns='http://www.w3.org/1999/xhtml'>");
		sb.append("<head><title>该系统被禁用，无法访问</title>");
		sb.append("<meta http-equiv='Content-Type' content='text/html'; charset='utf-8' />");
		sb.append("<style type='text/css'>");
		sb.append(".jumpStyle { text-align: center; font-weight: bold; font-size: 44px; color: #e9e8e8;}");
		sb.append(".copyrightStyle { text-align: center; font-size: 18px; color: #e9e8e8; margin-top:70px;}");
		sb.append("</style></head>");
		sb.append("<body><form id='form1'>");
		sb.append("<div class='jumpStyle' style='color:#000; padding-top:100px;font-size:20px;'>系统被禁用，无法访问！</div>");
		sb.append("<div class='copyrightStyle'>示例公司</div>");
		sb.append("</form></body></html>");

		// Sends the finished page through HttpResponseUtil.returnTxt as the whole response.
		HttpResponseUtil.returnTxt(sb.toString(), response);
	}
}
