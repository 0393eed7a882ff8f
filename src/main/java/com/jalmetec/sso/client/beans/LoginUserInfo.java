package com.jalmetec.sso.client.beans;

/**
 * 访客登录信息
 *
 */
public class LoginUserInfo {
	/**
	 * Fields start as empty strings, not null, so getters return "" until set.
	 */
	private String userName = "";
	private boolean rememberMe;
	private String password = "";

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isRememberMe() {
		return rememberMe;
	}

	public void setRememberMe(boolean rememberMe) {
		this.rememberMe = rememberMe;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
