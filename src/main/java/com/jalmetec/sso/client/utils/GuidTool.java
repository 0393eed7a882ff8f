package com.jalmetec.sso.client.utils;

import java.util.UUID;

/**
 * 随机GUID
 */
public class GuidTool {
	/**
	 * 随机UUID的MD5
	 */
	public String valueAfterMD5 = MD5Helper.GetMD5(UUID.randomUUID().toString());
}
