package com.jalmetec.sso.client.beans;

/**
 * 附件文件分块信息
 *
 */
public class AttaFileBlockInfo {
	/**
	 * 文件名
	 */
	private String fileName;
	/**
	 * 文件块数
	 */
	private int blockCount;
	/**
	 * 附件ID
	 */
	private String attachmentID;
	/**
	 * 文件的md5码
	 */
	private String md5Code;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getBlockCount() {
		return blockCount;
	}

	/**
	 * Stored as given; zero or negative counts are not rejected here.
	 */
	public void setBlockCount(int blockCount) {
		this.blockCount = blockCount;
	}

	public void setAttachmentID(String attachmentID) {
		this.attachmentID = attachmentID;
	}

	/**
	 * Stored as given; the MD5 text is not checked for format.
	 */
	public void setMd5Code(String md5Code) {
		this.md5Code = md5Code;
	}

}
