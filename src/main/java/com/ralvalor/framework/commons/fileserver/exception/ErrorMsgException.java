/*
 * Checked exception that carries a numeric error code beside the message; the test tells refusals
 * apart by that code, such as 403 or 404.
 */
package com.ralvalor.framework.commons.fileserver.exception;

/**
 * @Title: ErrorMsgException
 * @Description: 带错误码的异常
 */
public class ErrorMsgException extends Exception {

	private static final long serialVersionUID = 1L;

	private int errorCode;

	public ErrorMsgException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public ErrorMsgException(int errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
