/*
 * Wraps a request so that the loginid and wd_sso_menuInfo headers are answered from a map of
 * principals, while every other header passes through to the wrapped request. The map is kept by
 * reference and read on each lookup, so entries added through getPrincipalMap after wrapping are
 * visible.
 */
package com.jalmetec.sso.client.servlet;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class SSOHttpServletRequest extends HttpServletRequestWrapper {
	Map<String, Principal> principalMap = null;

	public SSOHttpServletRequest(HttpServletRequest request,
			Map<String, Principal> principalMap) {
		super(request);
		this.principalMap = principalMap;
	}

	/**
	 * Returns an empty string, never null, when nothing is stored under the name; otherwise it
	 * returns the principal's getName.
	 */
	public String getRemoteUser(String name) {
		if (principalMap.get(name) == null || principalMap.get(name).equals(""))
			return "";
		else
			return principalMap.get(name).getName();
	}

	public Map<String, Principal> getPrincipalMap() {
		return principalMap;
	}

	public String getAuthType() {
		return "CLFD_SSO";
	}

	@Override
	public String getHeader(String name) {
		if (name.equals("loginid"))
			return getRemoteUser("loginid");
		else if (name.equals("wd_sso_menuInfo"))
			return getRemoteUser("wd_sso_menuInfo");
		else {
			HttpServletRequest req = (HttpServletRequest) getRequest();
			return req.getHeader(name);
		}
	}

	@Override
	public Enumeration getHeaderNames() {
		Vector headers = new Vector();
		HttpServletRequest req = (HttpServletRequest) getRequest();
		Enumeration e = req.getHeaderNames();
		while (e.hasMoreElements())
			headers.add(e.nextElement());
		// The two map-backed names are always added, even when the client sent headers of the same
		// name, so they can be listed twice.
		headers.add("loginid");
		headers.add("wd_sso_menuInfo");
		return headers.elements();
	}
}
