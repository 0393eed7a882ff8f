package com.jalmetec.sso.client.utils;

import com.jalmetec.sso.client.beans.SsoPluginReturnVo;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * 输出返回信息
 */
public class HttpResponseUtil {

	/**
	 * 以UTF-8 JSON输出返回信息
	 * 
	 * @return 输出的JSON文本
	 */
	public static String returnMessage(SsoPluginReturnVo returnVo, HttpServletResponse response) throws IOException {
		String json = JsonHelper.toJSON(returnVo).toString();
		// Encoding must be set before getWriter, otherwise the writer keeps the earlier encoding.
		response.setCharacterEncoding("UTF-8");
		response.setContentType("application/json; charset=utf-8");
		// The writer is neither flushed nor closed here.
		response.getWriter().write(json);
		return json;
	}

	/**
	 * 输出HTML
	 */
	public static void returnTxt(String txt, HttpServletResponse response) throws IOException {
		response.setCharacterEncoding("UTF-8");
		response.setContentType("text/html; charset=utf-8");
		response.getWriter().write(txt);
	}

	/**
	 * 退出结果以JSON输出
	 */
	public static String responseLogoutToWeb(int code, String msg, String url, Object data, HttpServletResponse response)
			throws IOException {
		SsoPluginReturnVo returnVo = new SsoPluginReturnVo();
		returnVo.setResCode(code);
		returnVo.setResDesc(msg);
		returnVo.setInfo("ssoReturnUrl", url);
		// A null data or url is dropped by JSONObject(Map), so that key is absent from the JSON.
		returnVo.setInfo("data", data);
		return returnMessage(returnVo, response);
	}
}
