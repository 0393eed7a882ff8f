package com.jalmetec.sso.client.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES加解密
 */
public class DES3Tools {
	private byte[] key;
	private byte[] keyiv;
	/**
	 * Ciphertext for des3DecodeCBC; set it before decoding.
	 */
	private byte[] des3r;

	public void setKey(byte[] key) {
		this.key = key;
	}

	public void setKeyiv(byte[] keyiv) {
		this.keyiv = keyiv;
	}

	public void setDes3r(byte[] des3r) {
		this.des3r = des3r;
	}

	/**
	 * CBC加密
	 */
	public byte[] des3EncodeCBC(byte[] data) throws Exception {
		return cbc(Cipher.ENCRYPT_MODE, data);
	}

	/**
	 * CBC解密setDes3r设置的密文
	 */
	public byte[] des3DecodeCBC() throws Exception {
		return cbc(Cipher.DECRYPT_MODE, des3r);
	}

	private byte[] cbc(int mode, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		// The IV must be 8 bytes, the DESede block size, or init throws.
		cipher.init(mode, new SecretKeySpec(key, "DESede"), new IvParameterSpec(keyiv));
		return cipher.doFinal(data);
	}

	/**
	 * ECB加密,密文以BASE64文本返回,可直接放入cookie
	 */
	public static byte[] des3EncodeECB(byte[] key, byte[] data) throws Exception {
		// Returns Base64 text as UTF-8 bytes, not raw ciphertext; des3DecodeECB expects exactly
		// this form.
		return Base64Tools.getBASE64(ecb(Cipher.ENCRYPT_MODE, key).doFinal(data)).getBytes("UTF-8");
	}

	/**
	 * ECB解密des3EncodeECB得到的BASE64密文
	 */
	public static byte[] des3DecodeECB(byte[] key, byte[] data) throws Exception {
		return ecb(Cipher.DECRYPT_MODE, key).doFinal(Base64Tools.getFromBASE64(new String(data, "UTF-8")));
	}

	private static Cipher ecb(int mode, byte[] key) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "DESede"));
		return cipher;
	}
}
