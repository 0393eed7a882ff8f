package com.jalmetec.sso.client.utils;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * cookie工具
 */
public class CookiesUtil {

	// placeholder: the real 24-byte 3DES key is configured outside the source
	public static byte[] _key = new byte[24];

	// placeholder: the real 8-byte IV is configured outside the source
	public static byte[] _iv = new byte[8];

	private HttpServletRequest request;
	private HttpServletResponse response;

	public CookiesUtil(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
	}

	/**
	 * 取cookie值,没有时为null
	 */
	public String getCookie(String name) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				// Returns the first cookie with this name; later duplicates are ignored.
				if (cookie.getName().equals(name)) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * 写cookie,maxAge小于0时为会话cookie
	 */
	public void addCookie(String name, String value, int maxAge) {
		Cookie cookie = new Cookie(name, value);
		// Path "/" so deleteCookie can reach cookies set here from any page.
		cookie.setPath("/");
		cookie.setMaxAge(maxAge);
		response.addCookie(cookie);
	}

	/**
	 * 删除cookie
	 */
	public void deleteCookie(String name) {
		// maxAge 0 asks the browser to delete; it only matches a cookie with path "/" and the
		// default domain.
		addCookie(name, "", 0);
	}

	/**
	 * 删除请求带来的所有cookie
	 */
	public void deleteAllCookies() {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				deleteCookie(cookie.getName());
			}
		}
	}
}
