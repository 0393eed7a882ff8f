/*
 * Offers UTF-8 URL encoding and decoding that log any failure and return the input unchanged, and
 * derives a logout address by matching the request URL against the configured domain list.
 */
package com.jalmetec.sso.client.utils;

import com.jalmetec.sso.client.beans.SsoClientUtils;
import com.jalmetec.sso.client.beans.SsoLogger;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * URL工具
 *
 */
public class URLTool {
	/**
	 * URL编码	
	 * @param v 要编码的URL
	 * @return 编码之后URL
	 */
	public static String encodeURL(String v)
	{
		try
		{
			return URLEncoder.encode(v, "UTF-8");
		}
		catch(Exception e)
		{
			SsoLogger.error(e);
			return v;
		}
	}
	/**
	 * URL解码
	 * @param v 要解码的URL
	 * @return 解码之后URL
	 */
	public static String decodeURL(String v)
	{
		try
		{
			return URLDecoder.decode(v, "UTF-8");
		}
		catch(Exception e)
		{
			SsoLogger.error(e);
			return v;
		}
	}
	/**
	 * 获得注销路径
	 * @param request 请求
	 * @return 注销路径
	 */
	public static String getlogoutUrl(HttpServletRequest request) {	
		//目标URL
        String targetUrl="";	
        
		//请求URL
        String requestURL = request.getRequestURL().toString();
		
		// Entries are tried in list order, and the first whose regex occurs anywhere in the
		// request URL wins.
		for(int j=0;j<SsoClientUtils.DOMAIN_LIST.size();j++){
			Map domainMap =SsoClientUtils.DOMAIN_LIST.get(j);
			Pattern pattern = (Pattern)domainMap.get("regex");
			Matcher matcher = pattern.matcher(requestURL); 
			if(matcher.find()){
				//匹配到域名则取登录地址最后一个斜杠之前的部分并拼接ssologout
				targetUrl=domainMap.get("loginUrl").toString();
				targetUrl=targetUrl.substring(0, targetUrl.lastIndexOf("/")+1)+"ssologout";
				break;
			}
		}
		// Empty string when no domain pattern matches.
		return targetUrl;
	}
	
}
