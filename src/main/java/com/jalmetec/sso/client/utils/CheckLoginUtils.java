/*
 * Checks whether the current HTTP request is logged in, in one of two modes read from
 * SsoClientUtils. "SSO" hands the request to CheckLoginBean.ssoCheckLogic, while "AD" or "DB" uses
 * localModelCheckLogic and adds a login-page redirect on failure. Each check entry point first
 * loads configuration into one static CheckLoginBean, so the settings live in process-wide static
 * state shared by every caller. The resulting SsoPluginReturnVo goes through exeCheckPoint for
 * most outcomes and is then rendered by HttpResponseUtil.returnMessage, whose string is returned.
 * deleteAllCookies clears the client's cookies and returns a login URL built from the same shared
 * bean.
 */
package com.jalmetec.sso.client.utils;

import com.jalmetec.sso.client.beans.CheckLoginBean;
import com.jalmetec.sso.client.beans.LoginReturnEnum;
import com.jalmetec.sso.client.beans.SsoClientUtils;
import com.jalmetec.sso.client.beans.SsoPluginReturnVo;
import com.jalmetec.sso.client.servlet.SSOHttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CheckLoginUtils {
	/**
	 * One bean for the whole class, created when the class loads. Every ssoLoginCheck call
	 * re-initialises it before checking, and deleteAllCookies reads its domain mapping.
	 */
	private static CheckLoginBean checkLoginBean = new CheckLoginBean();

	/**
	 * @return the checkLoginBean
	 */
	protected static CheckLoginBean getCheckLoginBean() {
		// Protected access lets subclasses and classes in the same package reach the same shared
		// bean instead of creating their own.
		return checkLoginBean;
	}

	/**
	 * 
	 * @param request 请求对象
	 * @param response 返回对象
	 * @param settingLocation xml路径
	 * @return
	 * @throws IOException
	 */
	public static String ssoLoginCheck(HttpServletRequest request,HttpServletResponse response,String settingLocation) throws IOException{
		// Uses system type 2 as the default modelType. The value is passed unchanged to
		// ssoCheckLogic and is not used on the AD/DB path.
		return ssoLoginCheck(request,response,settingLocation,2);
	}
	/**
	 * 
	 * @param request 请求对象
	 * @param response 返回对象
	 * @param settingLocation xml流
	 * @return
	 * @throws IOException
	 */
	public static String ssoLoginCheck(HttpServletRequest request,HttpServletResponse response,File settingLocation) throws IOException{
		// Same default of 2 as the path-based overload, but configuration is loaded from the given
		// File.
		return ssoLoginCheck(request,response,settingLocation,2);
	}
	
	/**
	 * 
	 * @param request 请求对象
	 * @param response 返回对象
	 * @param settingLocation  xml路径
	 * @param modelType 系统类型
	 * @return
	 * @throws IOException
	 */
	public static String ssoLoginCheck(HttpServletRequest request,HttpServletResponse response,String settingLocation,int modelType) throws IOException{
		// The path is stored in a static field of SsoClientUtils before the argument-less init()
		// runs. The field is shared, so a later call with another path replaces it for every
		// caller.
		SsoClientUtils.CONFIG_LOCATION = settingLocation;
		// Runs on every request, before any of the SsoClientUtils flags below are read.
		getCheckLoginBean().init();
		String jsonStr = "";
		// When the system is marked forbidden, the check stops here. A forbidden response is
		// written and returned without creating the cookie helper or calling either check logic.
		if(SsoClientUtils.IS_FORBIDDEN){
			//系统被禁用
			SsoPluginReturnVo returnVo = new SsoPluginReturnVo();
			returnVo.setResCode(LoginReturnEnum.IS_FORBIDDEN.getResCode());
			returnVo.setResDesc(LoginReturnEnum.getResDesc(LoginReturnEnum.IS_FORBIDDEN.getResCode()));
			jsonStr = HttpResponseUtil.returnMessage(returnVo, response);
			return jsonStr;
		}
		// Created before the mode branch so that each exeCheckPoint call below receives the same
		// cookie helper for this request and response.
		CookiesUtil cookiesUtil = new CookiesUtil(request,response);
		SsoPluginReturnVo returnVo = null;
		// Mode strings are compared exactly and case-sensitively. If the mode is none of "SSO",
		// "AD" or "DB", neither branch runs and the empty jsonStr set above is returned.
		if(SsoClientUtils.AD_OR_DB_MODE.equals("SSO")){
			if(SsoClientUtils.TOOKEN_SAVE_MODE.equals("head")){
				// In "head" mode the request is wrapped in an SSOHttpServletRequest with an empty
				// map, and the check is told so through true. The wrapped request is also the one
				// used later to build the forward URL. In "attr" mode the original request goes in
				// with false.
				request=new SSOHttpServletRequest(request,new HashMap()); 
				returnVo = getCheckLoginBean().ssoCheckLogic(request,response,true,modelType);
			}else if(SsoClientUtils.TOOKEN_SAVE_MODE.equals("attr")){
				returnVo = getCheckLoginBean().ssoCheckLogic(request,response,false,modelType);
			}
			// Any other token save mode leaves returnVo null. An SSO_CHECK_ERROR result is then
			// built and rendered, so the code dispatch below reads a non-null value.
			if(returnVo==null){
				returnVo = new SsoPluginReturnVo();
				returnVo.setResCode(LoginReturnEnum.SSO_CHECK_ERROR.getResCode());
				returnVo.setResDesc(LoginReturnEnum.getResDesc(LoginReturnEnum.SSO_CHECK_ERROR.getResCode()));
				jsonStr = HttpResponseUtil.returnMessage(returnVo, response);
			}
			// Dispatches on the result code, and every matched branch renders returnVo through
			// returnMessage. The branches differ only in whether exeCheckPoint is called and with
			// which status. It is "success" for a login, "false" for the settings/system denials,
			// cookie problems and logout, and "for_value" for a forward. CROSS_DOMAIN_REDIRECT,
			// ACCESS_DENY_NOTIN_OTHER and CHECK_PASS skip the check point.
			if(returnVo.getResCode()==LoginReturnEnum.LOGIN_SUCESS.getResCode()){
				getCheckLoginBean().exeCheckPoint("SSO", "success",cookiesUtil);
				//登录成功
				jsonStr = HttpResponseUtil.returnMessage(returnVo, response);
			}else if(returnVo.getResCode()==LoginReturnEnum.CROSS_DOMAIN_REDIRECT.getResCode()){
				//跳转到登录点获取sessionid
				jsonStr = HttpResponseUtil.returnMessage(returnVo, response);
			}
			else if(returnVo.getResCode()==LoginReturnEnum.ACCESS_DENY_NOTIN_SETTINGLIS.getResCode()){
				getCheckLoginBean().exeCheckPoint("SSO", "false",cookiesUtil);
				//该功能 不在配置信息中
				jsonStr = HttpResponseUtil.returnMessage(returnVo, response);
			}
			else if(returnVo.getResCode()==LoginReturnEnum.ACCESS_DENY_NOTIN_SYS.getResCode()){
				getCheckLoginBean().exeCheckPoint("SSO", "false",cookiesUtil);
				//该功能 不在用户拥有的系统中
				jsonStr = HttpResponseUtil.returnMessage(returnVo, response);
			}
			else if(returnVo.getResCode()==LoginReturnEnum.ACCESS_DENY_NOTIN_OTHER.getResCode()){
				//该功能 不在用户拥有的其他权限中
				jsonStr = HttpResponseUtil.returnMessage(returnVo, response);
			}
			else if(returnVo.getResCode()==LoginReturnEnum.COOKIE_IVALID_NO.getResCode()){
				getCheckLoginBean().exeCheckPoint("SSO", "false",cookiesUtil);
				//sso_session_id为空
				jsonStr = HttpResponseUtil.returnMessage(returnVo, response);
			}
			else if(returnVo.getResCode()==LoginReturnEnum.COOKIE_IVALID_MODIFIED.getResCode()){
				getCheckLoginBean().exeCheckPoint("SSO", "false",cookiesUtil);
				//sso值被修改 无用
				jsonStr = HttpResponseUtil.returnMessage(returnVo, response);
			}
			else if(returnVo.getResCode()==LoginReturnEnum.COOKIE_IVALID_EXPIRE.getResCode()){
				getCheckLoginBean().exeCheckPoint("SSO", "false",cookiesUtil);
				//token过期
				jsonStr = HttpResponseUtil.returnMessage(returnVo, response);
			}else if(returnVo.getResCode()==LoginReturnEnum.LOGOUT.getResCode()){
				//已退出
				getCheckLoginBean().exeCheckPoint("SSO", "false",cookiesUtil);
				jsonStr = HttpResponseUtil.returnMessage(returnVo, response);
			}else if(returnVo.getResCode()==LoginReturnEnum.CHECK_FORWARD.getResCode()){
				getCheckLoginBean().exeCheckPoint("SSO", "for_value",cookiesUtil);
				//需要跳转
				String tempurl = request.getServletPath()+"?"+request.getQueryString();
				// The return URL is servlet path plus query string, without the context path. For
				// example, servlet path "/order/list.do" and query "page=2" give
				// "/order/list.do?page=2".
				returnVo.setInfo("ssoReturnUrl", tempurl);
				jsonStr = HttpResponseUtil.returnMessage(returnVo, response);
			}
			else if(returnVo.getResCode()==LoginReturnEnum.CHECK_PASS.getResCode()){
				//直接pass
				jsonStr = HttpResponseUtil.returnMessage(returnVo, response);
			}
		}else if(SsoClientUtils.AD_OR_DB_MODE.equals("AD") || SsoClientUtils.AD_OR_DB_MODE.equals("DB")){
		    // Both pages come from configuration. Here they are only null-checked, and logon_page
		    // is used again below to build the failure redirect.
		    String logon_page = SsoClientUtils.LOGON_URL; 
		    String home_page = SsoClientUtils.DEFAULT_URL; 

		    String strReturnUrl = request.getParameter("ReturnUrl");
		    if (strReturnUrl==null || strReturnUrl.equals("")){
		    	strReturnUrl = request.getRequestURL().toString();
		    	if(request.getQueryString()!=null && !request.getQueryString().equals("")){
		    		strReturnUrl += "?"+request.getQueryString();
		    	}
		    }
		    
		    //登录页或首页未配置
		    if(logon_page==null || home_page==null){
				// With either page unconfigured, a NOPAGE result is rendered but the method
				// carries on. The local check below still runs, and its later returnMessage call
				// sets the final jsonStr.
				returnVo = new SsoPluginReturnVo();
				returnVo.setResCode(LoginReturnEnum.LOCAL_LOGIN_ERROR_NOPAGE.getResCode());
				returnVo.setResDesc(LoginReturnEnum.getResDesc(LoginReturnEnum.LOCAL_LOGIN_ERROR_NOPAGE.getResCode()));
				jsonStr = HttpResponseUtil.returnMessage(returnVo, response);
		    }
		    // Same head/attr choice and request wrapping as the SSO path, but localModelCheckLogic
		    // takes no modelType.
		    if(SsoClientUtils.TOOKEN_SAVE_MODE.equals("head")){
				request=new SSOHttpServletRequest(request,new HashMap()); 
		    	returnVo = getCheckLoginBean().localModelCheckLogic(request,response,true);
		    }else if(SsoClientUtils.TOOKEN_SAVE_MODE.equals("attr")){
		    	returnVo = getCheckLoginBean().localModelCheckLogic(request,response,false);
		    }
		    // LOCAL_CHECK_ERROR plays the role SSO_CHECK_ERROR has in SSO mode, covering an
		    // unrecognised token save mode.
		    if(returnVo==null){
				returnVo = new SsoPluginReturnVo();
				returnVo.setResCode(LoginReturnEnum.LOCAL_CHECK_ERROR.getResCode());
				returnVo.setResDesc(LoginReturnEnum.getResDesc(LoginReturnEnum.LOCAL_CHECK_ERROR.getResCode()));
				jsonStr = HttpResponseUtil.returnMessage(returnVo, response);
		    }
		    
			// The check point is labelled "AD" in both AD and DB modes.
			if(returnVo.getResCode()==LoginReturnEnum.LOGIN_SUCESS.getResCode()){
				getCheckLoginBean().exeCheckPoint("AD", "success",cookiesUtil);
				//登录成功
				jsonStr = HttpResponseUtil.returnMessage(returnVo, response);
			}else if(returnVo.getResCode()==LoginReturnEnum.CHECK_PASS.getResCode()){
				//直接pass
				jsonStr = HttpResponseUtil.returnMessage(returnVo, response);
			}else if(returnVo.getResCode()==LoginReturnEnum.CHECK_FORWARD.getResCode()){
				getCheckLoginBean().exeCheckPoint("AD", "for_value",cookiesUtil);
				//需要跳转
				String tempurl = request.getServletPath()+"?"+request.getQueryString();
				returnVo.setInfo("ssoReturnUrl", tempurl);
				jsonStr = HttpResponseUtil.returnMessage(returnVo, response);
			}else{
				// Every code other than success, pass or forward lands here, including
				// LOCAL_CHECK_ERROR and NOPAGE. The code is replaced by
				// LOCAL_LOGIN_ERROR_NOUSERINFO and a login redirect is attached.
				getCheckLoginBean().exeCheckPoint("AD", "false",cookiesUtil);
				//登录失败
				String url = request.getContextPath() + logon_page+"?ReturnUrl="+URLTool.encodeURL(strReturnUrl);
				returnVo.setResCode(LoginReturnEnum.LOCAL_LOGIN_ERROR_NOUSERINFO.getResCode());
				returnVo.setResDesc(LoginReturnEnum.getResDesc(LoginReturnEnum.LOCAL_LOGIN_ERROR_NOUSERINFO.getResCode()));
				returnVo.setInfo("ssoReturnUrl", url);
				jsonStr = HttpResponseUtil.returnMessage(returnVo, response);
			}
		}
		// Holds the text from the last returnMessage call, or the empty string when no mode branch
		// ran.
		return jsonStr;
	} 
	
	/**
	 * 
	 * @param request 请求对象
	 * @param response 返回对象
	 * @param settingLocation  xml流
	 * @param modelType 系统类型
	 * @return
	 * @throws IOException
	 */
	public static String ssoLoginCheck(HttpServletRequest request,HttpServletResponse response,File settingLocation,int modelType) throws IOException{
		// Differs from the path-based overload only in how configuration is loaded. The File goes
		// straight to init(File), and CONFIG_LOCATION is left untouched. Every later step, result
		// code, check-point status and redirect follows the same order as in that overload.
		getCheckLoginBean().init(settingLocation);
		String jsonStr = "";
		if(SsoClientUtils.IS_FORBIDDEN){
			//系统被禁用
			SsoPluginReturnVo returnVo = new SsoPluginReturnVo();
			returnVo.setResCode(LoginReturnEnum.IS_FORBIDDEN.getResCode());
			returnVo.setResDesc(LoginReturnEnum.getResDesc(LoginReturnEnum.IS_FORBIDDEN.getResCode()));
			jsonStr = HttpResponseUtil.returnMessage(returnVo, response);
			return jsonStr;
		}
		CookiesUtil cookiesUtil = new CookiesUtil(request,response);
		SsoPluginReturnVo returnVo = null;
		if(SsoClientUtils.AD_OR_DB_MODE.equals("SSO")){
			if(SsoClientUtils.TOOKEN_SAVE_MODE.equals("head")){
				request=new SSOHttpServletRequest(request,new HashMap()); 
				returnVo = getCheckLoginBean().ssoCheckLogic(request,response,true,modelType);
			}else if(SsoClientUtils.TOOKEN_SAVE_MODE.equals("attr")){
				returnVo = getCheckLoginBean().ssoCheckLogic(request,response,false,modelType);
			}
			if(returnVo==null){
				returnVo = new SsoPluginReturnVo();
				returnVo.setResCode(LoginReturnEnum.SSO_CHECK_ERROR.getResCode());
				returnVo.setResDesc(LoginReturnEnum.getResDesc(LoginReturnEnum.SSO_CHECK_ERROR.getResCode()));
				jsonStr = HttpResponseUtil.returnMessage(returnVo, response);
			}
			if(returnVo.getResCode()==LoginReturnEnum.LOGIN_SUCESS.getResCode()){
				getCheckLoginBean().exeCheckPoint("SSO", "success",cookiesUtil);
				//登录成功
				jsonStr = HttpResponseUtil.returnMessage(returnVo, response);
			}else if(returnVo.getResCode()==LoginReturnEnum.CROSS_DOMAIN_REDIRECT.getResCode()){
				//跳转到登录点获取sessionid
				jsonStr = HttpResponseUtil.returnMessage(returnVo, response);
			}
			else if(returnVo.getResCode()==LoginReturnEnum.ACCESS_DENY_NOTIN_SETTINGLIS.getResCode()){
				getCheckLoginBean().exeCheckPoint("SSO", "false",cookiesUtil);
				//该功能 不在配置信息中
				jsonStr = HttpResponseUtil.returnMessage(returnVo, response);
			}
			else if(returnVo.getResCode()==LoginReturnEnum.ACCESS_DENY_NOTIN_SYS.getResCode()){
				getCheckLoginBean().exeCheckPoint("SSO", "false",cookiesUtil);
				//该功能 不在用户拥有的系统中
				jsonStr = HttpResponseUtil.returnMessage(returnVo, response);
			}
			else if(returnVo.getResCode()==LoginReturnEnum.ACCESS_DENY_NOTIN_OTHER.getResCode()){
				//该功能 不在用户拥有的其他权限中
				jsonStr = HttpResponseUtil.returnMessage(returnVo, response);
			}
			else if(returnVo.getResCode()==LoginReturnEnum.COOKIE_IVALID_NO.getResCode()){
				getCheckLoginBean().exeCheckPoint("SSO", "false",cookiesUtil);
				//sso_session_id为空
				jsonStr = HttpResponseUtil.returnMessage(returnVo, response);
			}
			else if(returnVo.getResCode()==LoginReturnEnum.COOKIE_IVALID_MODIFIED.getResCode()){
				getCheckLoginBean().exeCheckPoint("SSO", "false",cookiesUtil);
				//sso值被修改 无用
				jsonStr = HttpResponseUtil.returnMessage(returnVo, response);
			}
			else if(returnVo.getResCode()==LoginReturnEnum.COOKIE_IVALID_EXPIRE.getResCode()){
				getCheckLoginBean().exeCheckPoint("SSO", "false",cookiesUtil);
				//token过期
				jsonStr = HttpResponseUtil.returnMessage(returnVo, response);
			}else if(returnVo.getResCode()==LoginReturnEnum.LOGOUT.getResCode()){
				getCheckLoginBean().exeCheckPoint("SSO", "false",cookiesUtil);
				//已退出
				jsonStr = HttpResponseUtil.returnMessage(returnVo, response);
			}else if(returnVo.getResCode()==LoginReturnEnum.CHECK_FORWARD.getResCode()){
				getCheckLoginBean().exeCheckPoint("SSO", "for_value",cookiesUtil);
				//需要跳转
				String tempurl = request.getServletPath()+"?"+request.getQueryString();
				returnVo.setInfo("ssoReturnUrl", tempurl);
				jsonStr = HttpResponseUtil.returnMessage(returnVo, response);
			}
			else if(returnVo.getResCode()==LoginReturnEnum.CHECK_PASS.getResCode()){
				//直接pass
				jsonStr = HttpResponseUtil.returnMessage(returnVo, response);
			}
		}else if(SsoClientUtils.AD_OR_DB_MODE.equals("AD") || SsoClientUtils.AD_OR_DB_MODE.equals("DB")){
		    String logon_page = SsoClientUtils.LOGON_URL; 
		    String home_page = SsoClientUtils.DEFAULT_URL; 

		    String strReturnUrl = request.getParameter("ReturnUrl");
		    if (strReturnUrl==null || strReturnUrl.equals("")){
		    	strReturnUrl = request.getRequestURL().toString();
		    	if(request.getQueryString()!=null && !request.getQueryString().equals("")){
		    		strReturnUrl += "?"+request.getQueryString();
		    	}
		    }
		    
		    //登录页或首页未配置
		    if(logon_page==null || home_page==null){
				returnVo = new SsoPluginReturnVo();
				returnVo.setResCode(LoginReturnEnum.LOCAL_LOGIN_ERROR_NOPAGE.getResCode());
				returnVo.setResDesc(LoginReturnEnum.getResDesc(LoginReturnEnum.LOCAL_LOGIN_ERROR_NOPAGE.getResCode()));
				jsonStr = HttpResponseUtil.returnMessage(returnVo, response);
		    }
		    if(SsoClientUtils.TOOKEN_SAVE_MODE.equals("head")){
				request=new SSOHttpServletRequest(request,new HashMap()); 
		    	returnVo = getCheckLoginBean().localModelCheckLogic(request,response,true);
		    }else if(SsoClientUtils.TOOKEN_SAVE_MODE.equals("attr")){
		    	returnVo = getCheckLoginBean().localModelCheckLogic(request,response,false);
		    }
		    if(returnVo==null){
				returnVo = new SsoPluginReturnVo();
				returnVo.setResCode(LoginReturnEnum.LOCAL_CHECK_ERROR.getResCode());
				returnVo.setResDesc(LoginReturnEnum.getResDesc(LoginReturnEnum.LOCAL_CHECK_ERROR.getResCode()));
				jsonStr = HttpResponseUtil.returnMessage(returnVo, response);
		    }
		    
			if(returnVo.getResCode()==LoginReturnEnum.LOGIN_SUCESS.getResCode()){
				getCheckLoginBean().exeCheckPoint("AD", "success",cookiesUtil);
				//登录成功
				jsonStr = HttpResponseUtil.returnMessage(returnVo, response);
			}else if(returnVo.getResCode()==LoginReturnEnum.CHECK_PASS.getResCode()){
				//直接pass
				jsonStr = HttpResponseUtil.returnMessage(returnVo, response);
			}else if(returnVo.getResCode()==LoginReturnEnum.CHECK_FORWARD.getResCode()){
				getCheckLoginBean().exeCheckPoint("AD", "for_value",cookiesUtil);
				//需要跳转
				String tempurl = request.getServletPath()+"?"+request.getQueryString();
				returnVo.setInfo("ssoReturnUrl", tempurl);
				jsonStr = HttpResponseUtil.returnMessage(returnVo, response);
			}else{
				getCheckLoginBean().exeCheckPoint("AD", "false",cookiesUtil);
				//登录失败
				String url = request.getContextPath() + logon_page+"?ReturnUrl="+URLTool.encodeURL(strReturnUrl);
				returnVo.setResCode(LoginReturnEnum.LOCAL_LOGIN_ERROR_NOUSERINFO.getResCode());
				returnVo.setResDesc(LoginReturnEnum.getResDesc(LoginReturnEnum.LOCAL_LOGIN_ERROR_NOUSERINFO.getResCode()));
				returnVo.setInfo("ssoReturnUrl", url);
				jsonStr = HttpResponseUtil.returnMessage(returnVo, response);
			}
		}
		return jsonStr;
	} 
	
	/**
	 * 
	 * @param request 请求对象
	 * @param response 返回对象
	 * @return
	 * @throws Exception
	 */
	public static String deleteAllCookies(HttpServletRequest request, HttpServletResponse response) throws Exception{
		// Cookies are cleared through the helper before returnMessage writes the response. This
		// order matters because cookie headers added after a servlet response is committed are not
		// sent.
		CookiesUtil cookiesUtil = new CookiesUtil(request,response);
		cookiesUtil.deleteAllCookies();
		String requestURL = request.getRequestURL().toString();
		// A fresh random value is produced by NumberTools with argument 256 on each call and sent
		// as challengeNumber.
		String challengeNumber = NumberTools.getClientRandem(256);
		// The login URL is looked up in the bean's domain map for the current request URL.
		// challengeNumber, flag=3 and the configured SYSTEM_CODE are then appended as query
		// parameters.
		String tempUrl = checkLoginBean.getDomain(requestURL).get("loginUrl")+"?challengeNumber="+challengeNumber+"&flag=3&systemCode="+SsoClientUtils.SYSTEM_CODE;
		SsoPluginReturnVo returnVo = new SsoPluginReturnVo();
		returnVo.setResCode(LoginReturnEnum.DELETE_COOKIE_SUCESS.getResCode());
		returnVo.setResDesc(LoginReturnEnum.getResDesc(LoginReturnEnum.DELETE_COOKIE_SUCESS.getResCode()));
		// Unlike the check methods, this always reports DELETE_COOKIE_SUCESS. It returns the built
		// URL under the same ssoReturnUrl key the checks use for their redirects.
		returnVo.setInfo("ssoReturnUrl", tempUrl);
		return HttpResponseUtil.returnMessage(returnVo, response);
	}
}
