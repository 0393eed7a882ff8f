package com.jalmetec.sso.client.beans;

/**
 * Single-bit flags meant to be combined; test one with (value & FLAG) != 0, e.g. 0x0202 holds
 * UF_NORMAL_ACCOUNT and UF_ACCOUNTDISABLE.
 */
public class UserAccountControlUtil {
	/**
	 * The user's account is disabled.账号禁用
	 */
	public static final int UF_ACCOUNTDISABLE = 0x0002;

	/**
	 * No password is required.是否需要密码
	 */
	public static final int UF_PASSWD_NOTREQD = 0x0020;

	/**
	 * The user cannot change the password. to set either of these flags, see
	 * how to set permission on an object.不能修改密码
	 */
	public static final int UF_PASSWD_CANT_CHANGE = 0x0040;

	/**
	 * This is a default account type that represents a typical user. 普通用户
	 */
	public static final int UF_NORMAL_ACCOUNT = 0x0200;

	/**
	 * Represents the password, which should never expire on the account.
	 */
	public static final int UF_DONT_EXPIRE_PASSWD = 0x10000;

	/**
	 * Indicates that the password for this account has expired
	 * 密码是否过期
	 */
	public static final int UF_PASSWORD_EXPIRED = 0x800000;
}
