package com.jalmetec.sso.client.utils;

import java.util.Base64;

/**
 * BASE64编码工具
 */
public class Base64Tools {

	/**
	 * BASE64编码
	 */
	public static String getBASE64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	/**
	 * BASE64解码
	 */
	public static byte[] getFromBASE64(String s) {
		// Standard alphabet; invalid input throws IllegalArgumentException.
		return Base64.getDecoder().decode(s);
	}
}
