package com.jalmetec.sso.client.utils;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * 数字工具
 */
public class NumberTools {
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * n位二进制的随机数,以十进制文本返回
	 */
	public static String getClientRandem(int n) {
		// Uniform from 0 to 2^n - 1, so the length varies; n = 256 gives up to 78 digits.
		return new BigInteger(n, RANDOM).toString();
	}
}
