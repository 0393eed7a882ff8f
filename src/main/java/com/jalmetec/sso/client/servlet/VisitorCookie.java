package com.jalmetec.sso.client.servlet;

import com.jalmetec.sso.client.beans.LoginUserInfo;
import com.jalmetec.sso.client.utils.Base64Tools;
import com.jalmetec.sso.client.utils.DES3Tools;
import com.jalmetec.sso.client.utils.URLTool;

import java.io.UnsupportedEncodingException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Reads and writes "SSO_Login_Cookie", which holds "name:rememberMe:password", Base64-encoded,
 * then 3DES-encrypted with _key, then URL-encoded.
 */
public class VisitorCookie {
	
	// placeholder: the real 24-byte 3DES key is configured outside the source
	private byte[] _key = new byte[24];

	// placeholder: the real 8-byte IV is configured outside the source
	private byte[] _iv = new byte[8];

	private String _defualtUserInfo = ":false:";
	
	
	private LoginUserInfo userInfo;	
	public LoginUserInfo UserInfo;

	public LoginUserInfo getUserInfo() {
		return userInfo;
	}
	public void setUserInfo(LoginUserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public VisitorCookie(HttpServletRequest request) {
		this.Init(request);
	}

	public void Init(HttpServletRequest request) {
		this.GetCookieUser(request);
	}

	public void SaveInfo(HttpServletResponse respone) {
		this.SetCookieUser(respone);
	}

	private void GetCookieUser(HttpServletRequest request) {

		userInfo = new LoginUserInfo();

		String sUserInfo = this.GetCookie(request);
		System.out.println("1.0\t得到cookies中未解析的sUserInfo ： "+sUserInfo);

		if (sUserInfo == null || sUserInfo.equals("")) {
			// With no cookie, the default ":false:" gives an empty user name and RememberMe false.
			sUserInfo = _defualtUserInfo;
		} else {
			try {
				// Decoding runs in reverse order of SetCookieUser: URL-decode, 3DES-decrypt, then
				// Base64-decode.
				sUserInfo = URLTool.decodeURL(sUserInfo);
				System.out.println("1.1\t使用UTF-8逆转码获取加密串sUserInfo ： "+sUserInfo);
				byte[] btyUserInfo = DES3Tools.des3DecodeECB(_key,
						sUserInfo.getBytes());
				System.out.println("1.2\tdes算法反向解析出串的btyUserInfo ： ");
				btyUserInfo = Base64Tools.getFromBASE64(new String(btyUserInfo));
				sUserInfo = new String(btyUserInfo);
				System.out.println("1.3\t得到cookies中des、base64算法解析后的sUserInfo(明文) ： ");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 格式: 用户名:记住我标志:密码
		if (sUserInfo!=null && !sUserInfo.equals("")) {
			// A limit of -1 keeps trailing empty fields, so "bob:false:" yields three parts. A
			// name or password containing ":" gives more than three, and userInfo stays empty.
			String[] aTmp = sUserInfo.split(":", -1);
			if (aTmp.length == 3) {
				this.userInfo.setUserName(aTmp[0]);
				System.out.println("1.4\t得到username ： "+aTmp[0]);

				this.userInfo.setRememberMe(Boolean.parseBoolean(aTmp[1]));
				System.out.println("1.5\t得到RememberMe ： "+aTmp[1]);

				if (this.userInfo.isRememberMe()) {
					this.userInfo.setPassword(aTmp[2]);
					System.out.println("1.6\t得到Password ： "+aTmp[1]);
				} else {
					this.userInfo.setPassword("");
				}
			}
		}
	}

	private void SetCookieUser(HttpServletResponse response) {
		
		String sUserInfo = null;

		// The password is stored only when RememberMe is set; otherwise the third field stays
		// empty.
		if (this.userInfo.isRememberMe()) {
			sUserInfo = this.userInfo.getUserName() + ":" + "true" + ":";
		} else {
			sUserInfo = this.userInfo.getUserName() + ":" + "false" + ":";
		}

		if (this.userInfo.isRememberMe()) {
			sUserInfo += this.userInfo.getPassword();
		}

		String data = null;
		try {
			System.out.println("2.0\t未加密前的sUserInfo串  ： ");
			data = new String(DES3Tools.des3EncodeECB(_key, Base64Tools.getBASE64(sUserInfo.getBytes("utf-8")).getBytes()));
			System.out.println("2.1\t使用Base64和des算法加密后的sUserInfo串  ： "+data);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The cookie lasts 3600 seconds, one hour.
		this.SetCookie(response, data, 60 * 60);
	}

	private String GetCookie(HttpServletRequest request) {
		// Returns the first cookie named SSO_Login_Cookie, or null when none is sent.
		Cookie[] cookies = request.getCookies();
		if ((cookies != null) && (cookies.length > 0)) {
			for (int i = 0; i < cookies.length; i++) {
				Cookie cookie = cookies[i];
				if ((cookie.getName().equals("SSO_Login_Cookie"))
						&& ((cookie.getValue() != null))) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	private void SetCookie(HttpServletResponse response, String value,
			int expireTime) {
		Cookie cookie = new Cookie("SSO_Login_Cookie", URLTool.encodeURL(value));
		System.out.println("3.0\t加密后保存到cookies前转码UTF-8  ： "+ cookie.getName() + " " + cookie.getValue());
		// With expireTime zero or less, no max age is set, so the browser keeps the cookie only
		// for the session.
		if (expireTime > 0) {
			cookie.setMaxAge(expireTime);
		}
		response.addCookie(cookie);
	}
}
