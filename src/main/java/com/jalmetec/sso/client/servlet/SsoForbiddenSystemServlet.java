/*
 * Lets a caller switch the global login ban on or off over HTTP. A request needs isForbidden, an
 * sdate timestamp within five minutes of server time, and a sign equal to MD5(isForbidden + sdate
 * + KEY). Only then is the value saved through ConfigUtil and copied into
 * SsoClientUtils.IS_FORBIDDEN, which CheckLoginServlet checks first. The plain-text reply is
 * time_error, sign_error, Parameters_ERROR, OK, or the message of a failed update.
 */
package com.jalmetec.sso.client.servlet;

import com.jalmetec.sso.client.beans.SsoClientUtils;
import com.jalmetec.sso.client.utils.ConfigUtil;
import com.jalmetec.sso.client.utils.MD5Helper;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 设置是否禁止应用系统登录
 */
public class SsoForbiddenSystemServlet extends HttpServlet {

	private static final long serialVersionUID = -3573850614073825956L;

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		String isForbidden = request.getParameter("isForbidden");
		String sdate = request.getParameter("sdate");
		String sign = request.getParameter("sign");
		Calendar cal = Calendar.getInstance();
		Calendar cdate1 = Calendar.getInstance();
		Calendar cdate2 = Calendar.getInstance();
		// The accepted window runs from five minutes before to five minutes after the current
		// server time; a timestamp six minutes old is rejected.
		cdate1.add(Calendar.MINUTE, -5);
		cdate2.add(Calendar.MINUTE, 5);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		/*--------------------时间判断是否合法-------------------*/
		try {
			cal.setTime(sdf.parse(sdate));
			if (cal.getTimeInMillis() < cdate1.getTimeInMillis()
					|| cal.getTimeInMillis() > cdate2.getTimeInMillis()) {
				response.getWriter().write("time_error");
				response.getWriter().close();
				return;
			}
		} catch (ParseException e) {
			// An sdate that cannot be parsed gets the same time_error reply as one outside the
			// window.
			response.getWriter().write("time_error");
			response.getWriter().close();
			e.printStackTrace();
			return;
		}

		String result = "";
		// String.valueOf turns a missing isForbidden into the text null, so a signature is still
		// computed; if it matches, the parameter check below answers Parameters_ERROR.
		String rightsign = MD5Helper.GetMD5(new StringBuilder(String.valueOf(isForbidden)).append(sdate)
				.append(SsoClientUtils.KEY).toString());

		/*--------------------签名判断合法性-------------------*/
		if (rightsign.equals(sign)) {
			// 判断参数是否正确
			if (isForbidden != null
					&& !isForbidden.trim().equals("")
					&& (isForbidden.trim().equals("false") || isForbidden.trim()
							.equals("true"))) {
				// The config is written only when the request changes the in-memory state, and
				// memory is updated only after the write succeeds, so a failed write leaves the
				// old flag in force.
				if (SsoClientUtils.IS_FORBIDDEN != Boolean
						.parseBoolean(isForbidden)) { // 内存状态与请求不同时更新配置
					try {
						ConfigUtil configUtil = new ConfigUtil();
						configUtil.UpdateForbidden(Boolean
								.parseBoolean(isForbidden));
						SsoClientUtils.IS_FORBIDDEN = Boolean.parseBoolean(isForbidden);
						result = "OK";
					} catch (Exception ex) {
						// 无修改权限
						result = ex.getMessage();
						// A message containing Access_denied is normalised to
						// Access_denied_setting.xml; other messages are returned unchanged.
						if (result.contains("Access_denied")) {
							result = "Access_denied_setting.xml";
						}
					}
				} else { // 内存状态与请求一致
					result = "OK";
				}
			} else {
				result = "Parameters_ERROR";
			}
		} else
			result = "sign_error";

		response.getWriter().write(result);
		response.getWriter().close();
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doGet(request, response);
	}
}
