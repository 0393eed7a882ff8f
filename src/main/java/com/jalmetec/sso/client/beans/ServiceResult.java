package com.jalmetec.sso.client.beans;

import java.util.HashMap;

public class ServiceResult<T> extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public boolean getSuccess() {
		return this.success;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return this.message;
	}

	public ServiceResult() {
		this.put("Success", true);
		this.put("Message", "");
	}

	public ServiceResult(boolean success, String message) {
		this.put("Success", success);
		this.put("Message", message);
	}

	public ServiceResult put(String key, Object value) {
		return (ServiceResult) super.put(key, value);
	}

	public ServiceResult<T> Add(String key, Object value) {
		if (super.containsKey(key)) {
			super.put(key, value);
		} else {
			super.put(key, value);
		}
		return this;
	}

	public void setData(T data) {
		this.data = data;
	}

	public T getData() {
		return this.data;
	}

	public ServiceResult(T data) {
		this.data = data;
	}

	public ServiceResult(boolean success, String message, T data) {
		this.put("Success", success);
		this.put("Message", message);
		this.put("Data", data);
	}

	private boolean success;
	private String message;
	private T data;
}
