/*
 * Logs the user out: it invalidates any existing session, clears all cookies only in SSO mode, and
 * replies through responseLogoutToWeb with code 1000 and the context-relative default page. POST
 * does nothing.
 */
package com.jalmetec.sso.client.servlet;

import com.jalmetec.sso.client.beans.SsoClientUtils;
import com.jalmetec.sso.client.utils.CookiesUtil;
import com.jalmetec.sso.client.utils.HttpResponseUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 用于默认模式下退出,处理
 */
public class SsoLocalModelLogoutServlet extends HttpServlet {

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// Passing false means a request without a session does not get one created just to be
		// destroyed.
		HttpSession session = request.getSession(false);
		CookiesUtil cookiesUtil = new CookiesUtil(request, response);
		if (session != null)
			session.invalidate();// 销毁session

		if ("SSO".equals(SsoClientUtils.AD_OR_DB_MODE)) { // SSO模式退出需要销毁cookie
			cookiesUtil.deleteAllCookies();// 销毁所有cookie
		}

		// e.g. context path /app and DEFAULT_URL /index.jsp give /app/index.jsp.
		String url = new StringBuilder(request.getContextPath()).append(
				SsoClientUtils.DEFAULT_URL).toString();
		HttpResponseUtil.responseLogoutToWeb(1000, "退出成功", url, null, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

	}
}
