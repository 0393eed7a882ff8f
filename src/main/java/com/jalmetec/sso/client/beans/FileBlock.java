/*
 * Carries one block of a file as a Base64 string, together with the MD5 code of that block's data.
 */
package com.jalmetec.sso.client.beans;

/**
 * 文件块信息
 * 
 *
 */
public class FileBlock {

	/**
	 * 文件的base64
	 */
	public String fileData;

	/**
	 * 当前块数据的md5码
	 */
	public String mD5Code;

	public String getFileData() {
		return fileData;
	}

	public void setFileData(String fileData) {
		this.fileData = fileData;
	}

	public String getMD5Code() {
		return mD5Code;
	}

	public void setMD5Code(String mD5Code) {
		this.mD5Code = mD5Code;
	}

}
