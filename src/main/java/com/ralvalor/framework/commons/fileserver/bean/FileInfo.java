/*
 * Carries the five details a file query returns: id, name, size in bytes, permission number and
 * expiry. The stubs server's /info reply uses the same JSON keys, and the test checks filesize
 * against the uploaded byte count.
 */
package com.ralvalor.framework.commons.fileserver.bean;

/**
 * @Title: FileInfo
 * @Description: 文件信息, expireTime为毫秒时间, 0为永不过期
 */
public class FileInfo {

	private String fileid;
	private String filename;
	private long filesize;
	/**
	 * In the stubs server, a perm of 0 means every download link for the file must carry a valid
	 * sign and ts.
	 */
	private int perm;
	private long expireTime;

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

	public long getFilesize() {
		return filesize;
	}

	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}

	public int getPerm() {
		return perm;
	}

	public void setPerm(int perm) {
		this.perm = perm;
	}

	public long getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}
}
