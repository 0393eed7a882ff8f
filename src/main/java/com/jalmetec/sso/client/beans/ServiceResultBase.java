package com.jalmetec.sso.client.beans;

/**
 * SSO中心服务的返回结果
 *
 */
public class ServiceResultBase<T> {
	private boolean success;
	private String message;
	private T data;

	/**
	 * No setter; filled by field reflection, e.g. JsonHelper.toJavaBean.
	 */
	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

}
