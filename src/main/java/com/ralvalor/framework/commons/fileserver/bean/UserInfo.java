/*
 * Id and secret of one user; the test signs links with the secret as the HMAC-SHA1 key, so it must
 * match the server's copy.
 */
package com.ralvalor.framework.commons.fileserver.bean;

/**
 * @Title: UserInfo
 * @Description: 用户信息
 */
public class UserInfo {

	private String userId;
	private String userSecret;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserSecret() {
		return userSecret;
	}

	public void setUserSecret(String userSecret) {
		this.userSecret = userSecret;
	}
}
