/*
 * Holds the id and name given back for each file sent in a multipart form; later info, download
 * and delete calls take that id.
 */
package com.ralvalor.framework.commons.fileserver.bean;

/**
 * @Title: FormFileInfo
 * @Description: 表单上传的文件信息
 */
public class FormFileInfo {

	private String fileid;
	private String filename;

	public String getFileid() {
		return fileid;
	}

	public void setFileid(String fileid) {
		this.fileid = fileid;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}
}
