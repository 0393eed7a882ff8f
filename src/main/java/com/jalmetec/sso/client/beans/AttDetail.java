package com.jalmetec.sso.client.beans;

/**
 * 附件详情
 *
 */
public class AttDetail {
	/**
	 * 附件ID
	 */
	private String attID;
	/**
	 * 附件名称
	 */
	private String attName;
	/**
	 * 目标路径(相对于应用根目录)
	 */
	private String targetPath;

	/**
	 * Identifier as received; no format check is made.
	 */
	public String getAttID() {
		return attID;
	}

	public void setAttID(String attID) {
		this.attID = attID;
	}

	public String getAttName() {
		return attName;
	}

	public void setAttName(String attName) {
		this.attName = attName;
	}

	public String getTargetPath() {
		return targetPath;
	}

	/**
	 * Relative to the application root, not an absolute path.
	 */
	public void setTargetPath(String targetPath) {
		this.targetPath = targetPath;
	}

}
