/*
 * Read back after each chunk; in the test, a 5-byte first chunk gives offset 5 and the final chunk
 * gives the whole 20-byte length.
 */
package com.ralvalor.framework.commons.fileserver.bean;

/**
 * @Title: TrunkFileInfo
 * @Description: 分块上传的进度: 下一块要带的fileid, 与服务器已收到的字节数offset
 */
public class TrunkFileInfo {

	private String fileid;
	private long offset;

	public String getFileid() {
		return fileid;
	}

	public void setFileid(String fileid) {
		this.fileid = fileid;
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}
}
