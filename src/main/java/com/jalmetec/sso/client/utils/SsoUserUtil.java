/*
 * Returns the current user's login id from the request, taking the loginid header or the loginid
 * request attribute depending on whether SsoClientUtils.TOOKEN_SAVE_MODE is head or attr.
 */
package com.jalmetec.sso.client.utils;

import com.jalmetec.sso.client.beans.SsoClientUtils;

import javax.servlet.http.HttpServletRequest;

public class SsoUserUtil {

	/**
	 * 从请求头或请求属性获取用户名
	 * @param req 请求
	 * @return 用户名
	 */
	public static String getCurrentUser(HttpServletRequest req){
		 String loginid=null;
		 //判断参数
		    if(req!=null){
		    	//按令牌保存方式从请求头或请求属性获取用户名
		    	if(SsoClientUtils.TOOKEN_SAVE_MODE.equals("head")){
		    		// Blank or whitespace-only values are skipped, so the result stays null.
		    		if(req.getHeader("loginid")!=null&&!req.getHeader("loginid").trim().equals("")){
		    			 loginid=req.getHeader("loginid");
			    	 }
		    	}else if(SsoClientUtils.TOOKEN_SAVE_MODE.equals("attr")){
		    		if(req.getAttribute("loginid")!=null&&!req.getAttribute("loginid").toString().trim().equals("")){
		    			loginid=req.getAttribute("loginid").toString();
			    		}
		    	}
		   
		    }
		// Null when the request is null, the mode is neither head nor attr, or no non-blank value
		// exists.
		return loginid;
		
	}

}
