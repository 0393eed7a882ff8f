/*
 * Result map that keeps a success flag, a message and an optional data payload under the fixed
 * keys "Success", "Message" and "Data", next to any extra entries; put and Add both return the
 * same instance so calls can be chained.
 */
package com.jalmetec.sso.client.beans;

import java.util.HashMap;

public class ServiceResult<T> extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	public void setSuccess(boolean success) {
		super.put("Success", success);
	}

	public boolean getSuccess() {
		// Returns false when the entry is missing or holds anything but Boolean true, such as the
		// string "true".
		return Boolean.TRUE.equals(this.get("Success"));
	}

	public void setMessage(String message) {
		super.put("Message", message);
	}

	public String getMessage() {
		return (String) this.get("Message");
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
		super.put(key, value);
		return this;
	}

	public ServiceResult<T> Add(String key, Object value) {
		super.put(key, value);
		return this;
	}

	public void setData(T data) {
		super.put("Data", data);
	}

	public T getData() {
		return (T) this.get("Data");
	}

	/**
	 * this() first sets Success to true and Message to "" before Data is stored.
	 */
	public ServiceResult(T data) {
		this();
		this.put("Data", data);
	}

	public ServiceResult(boolean success, String message, T data) {
		this.put("Success", success);
		this.put("Message", message);
		this.put("Data", data);
	}
}
