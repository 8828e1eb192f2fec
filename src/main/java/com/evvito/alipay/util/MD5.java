package com.evvito.alipay.util;

import java.security.MessageDigest;

import org.apache.log4j.Logger;

/**
 * MD5 sign of the gateway's parameter string: the "name=value&..." text with the merchant key
 * appended, digested as bytes in the given charset.
 */
public class MD5 {
	private static Logger log = Logger.getLogger(MD5.class);

	/**
	 * sign the text with the key
	 * @param text
	 * @param key
	 * @param charset
	 * @return the lowercase hex digest, or null when there is no key or the digest fails
	 */
	public static String sign(String text, String key, String charset) {
		if (key == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest((text + key).getBytes(charset));
			StringBuffer hex = new StringBuffer();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception ex) {
			log.error("MD5 sign fail. " + ex.getMessage(), ex);
			return null;
		}
	}
}
