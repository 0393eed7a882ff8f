/*
 * Holds attachment data: a source-system version number plus an array of file details, read and
 * written through plain getters and setters.
 */
package com.jalmetec.sso.client.beans;

/**
 * 附件信息
 *
 */
public class AttMessage {
	/**
	 * 源系统版本号
	 */
	private String versionNo;
	/**
	 * 文件详情列表
	 */
	private AttDetail[] attmentList;

	public String getVersionNo() {
		return versionNo;
	}

	public void setVersionNo(String versionNo) {
		this.versionNo = versionNo;
	}

	public AttDetail[] getAttmentList() {
		return attmentList;
	}

	public void setAttmentList(AttDetail[] attmentList) {
		this.attmentList = attmentList;
	}

}
