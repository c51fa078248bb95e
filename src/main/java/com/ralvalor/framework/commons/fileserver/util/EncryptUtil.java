package com.ralvalor.framework.commons.fileserver.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * @Title: EncryptUtil
 * @Description: 签名工具
 */
public class EncryptUtil {

	/**
	 * HMAC-SHA1 of data with key, both UTF-8, as lower-case hex.
	 */
	public static String hamcSHA1(String data, String key)
			throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8),
				"HmacSHA1"));
		StringBuilder hex = new StringBuilder();
		for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
