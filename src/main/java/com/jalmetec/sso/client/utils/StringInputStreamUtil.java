package com.jalmetec.sso.client.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 输入流转字符串
 */
public class StringInputStreamUtil {

	/**
	 * 读完输入流,按encoding(为空时UTF-8)转为字符串
	 */
	public static String Inputstr2Str_Reader(InputStream in, String encoding) throws IOException {
		// Reads to end of stream, so this blocks until the sender closes or finishes the body.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		// Closes the caller's stream after a full read; callers must not read it again.
		in.close();
		// A null or empty encoding falls back to UTF-8; an unknown charset name throws
		// UnsupportedEncodingException.
		return out.toString(encoding == null || encoding.equals("") ? "UTF-8" : encoding);
	}
}
