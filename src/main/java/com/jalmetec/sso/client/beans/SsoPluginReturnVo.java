package com.jalmetec.sso.client.beans;

import java.util.HashMap;

/**
 * 登录校验结果,各项即返回JSON的顶层项
 */
public class SsoPluginReturnVo extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	public void setResCode(int resCode) {
		this.put("resCode", resCode);
	}

	/**
	 * Throws if resCode was never set, since null cannot unbox to int.
	 */
	public int getResCode() {
		return (Integer) this.get("resCode");
	}

	public void setResDesc(String resDesc) {
		this.put("resDesc", resDesc);
	}

	public void setInfo(String key, Object value) {
		this.put(key, value);
	}

	public String getString(String key) {
		Object value = this.get(key);
		// null when the key is absent.
		return value == null ? null : value.toString();
	}
}
