package com.jalmetec.sso.client.beans;

/**
 * SSO中心推送的消息
 *
 */
public class MessageResultBase<T> {
	/**
	 * 消息类型
	 */
	private String messageType;
	/**
	 * 文件服务地址
	 */
	private String serverUrl;
	/**
	 * 消息内容
	 */
	private T messageData;

	/**
	 * Getters only; these fields can be filled by field reflection such as JsonHelper.toJavaBean.
	 */
	public String getMessageType() {
		return messageType;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public T getMessageData() {
		return messageData;
	}

	public void setMessageData(T messageData) {
		this.messageData = messageData;
	}

}
