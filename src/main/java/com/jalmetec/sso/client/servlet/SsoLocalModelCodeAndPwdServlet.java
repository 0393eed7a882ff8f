/*
 * Serves two helpers for the local login page. A GET with a non-empty random parameter streams a
 * captcha PNG from RandomValidateCode with caching disabled. A POST with
 * LocalModelUserName=remenberChecked reads the jalmetec_sso_user cookie, Base64-decodes it,
 * decrypts it with 3DES-CBC using CookiesUtil's key and IV, and returns the user name, password
 * and remember flag as JSON. Any other GET or POST gets an empty response.
 */
package com.jalmetec.sso.client.servlet;

import com.jalmetec.sso.client.beans.ServiceResult;
import com.jalmetec.sso.client.utils.Base64Tools;
import com.jalmetec.sso.client.utils.CookiesUtil;
import com.jalmetec.sso.client.utils.DES3Tools;
import com.jalmetec.sso.client.utils.JsonHelper;
import com.jalmetec.sso.client.utils.RandomValidateCode;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 获取验证码和密码,用于默认模式
 */
public class SsoLocalModelCodeAndPwdServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	public void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		String random = request.getParameter("random");
		if (random != null && !random.equals("")) {

			response.setContentType("image/png");
			// 禁止图像缓存。
			response.setHeader("Pragma", "No-cache");
			response.setHeader("Cache-Control", "no-cache");
			response.setDateHeader("Expire", 0); // 设置过期时间

			RandomValidateCode randomValidateCode = new RandomValidateCode();
			try {
				randomValidateCode.getRandcode(request, response); // 输出图片方法
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String localModelUserName = request.getParameter("LocalModelUserName");

		if (localModelUserName != null
				&& localModelUserName.equals("remenberChecked")) {

			ServiceResult result = new ServiceResult();
			Cookie[] cookies = request.getCookies();
			String useridpwStr = "";
			String userId = "";
			String passWord = "";
			String upFlag = "false"; // 表示密码勾选信息
			String msg = "";

			if (cookies != null && cookies.length > 0) {
				for (int i = 0; i < cookies.length; i++) {
					// If several cookies share this name, the last one in the array wins.
					if ("jalmetec_sso_user".equals(cookies[i].getName())) {
						useridpwStr = cookies[i].getValue();
					}
				}

				if (useridpwStr != null && !"".equals(useridpwStr)) {
					DES3Tools des3 = new DES3Tools();
					des3.setKey(CookiesUtil._key);
					des3.setKeyiv(CookiesUtil._iv);

					byte[] tempByte = Base64Tools.getFromBASE64(useridpwStr);
					des3.setDes3r(tempByte);
					try {
						tempByte = des3.des3DecodeCBC();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// If decryption throws, tempByte still holds the Base64-decoded bytes, and
					// those are turned into text instead.
					String decoded = new String(tempByte, "utf-8");

					// The plaintext is userId:flag:password, and the limit of 3 keeps colons
					// inside the password, e.g. u1:True:a:b gives the password a:b. A flag other
					// than True, or fewer than three parts, returns only the user id.
					String[] parts = decoded.split(":", 3);
					userId = parts[0];
					if (parts.length == 3 && "True".equals(parts[1])) {
						upFlag = "true";
						passWord = parts[2];
					}
				}
			}
			// The message repeats the three values, e.g. u1:false: when no password is remembered,
			// or :false: when there is no cookie.
			msg = new StringBuilder(userId).append(":").append(upFlag).append(":").append(passWord).toString();
			result.Add("UserName", userId);
			result.Add("UserPwd", passWord);
			result.Add("rememberPassword", upFlag);
			result.setSuccess(true);
			result.setMessage(msg);
			response.setCharacterEncoding("UTF-8");
			response.setContentType("application/json; charset=utf-8");

			String json = JsonHelper.toJSON(result).toString();
			response.getWriter().append(json);
		}
	}
}
