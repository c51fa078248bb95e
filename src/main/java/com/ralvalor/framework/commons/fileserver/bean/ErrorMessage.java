/*
 * Holds an error code and a message as plain mutable fields; the in-memory server in stubs answers
 * failures with these same two JSON keys.
 */
package com.ralvalor.framework.commons.fileserver.bean;

/**
 * @Title: ErrorMessage
 * @Description: 错误信息
 */
public class ErrorMessage {

	private int errorCode;
	private String message;

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
