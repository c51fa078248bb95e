/*
 * Holds a response's status code and its body bytes as received; getString decodes them as UTF-8,
 * whatever charset the response declared.
 */
package com.ralvalor.framework.commons.utils.http;

import java.nio.charset.StandardCharsets;

/**
 * @Title: ResponseWrap
 * @Description: HTTP响应的状态码与内容
 */
public class ResponseWrap {

	private int statusCode;
	private byte[] bytes;

	public ResponseWrap(int statusCode, byte[] bytes) {
		this.statusCode = statusCode;
		this.bytes = bytes;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public String getString() {
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
