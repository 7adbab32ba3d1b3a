package com.zallavia.helper.utils;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 digest as lowercase hex (same result as com.pg.helper.utils.MD5Generator).
 */
public class MD5Generator {

	private MD5Generator() {
	}

	/** MD5 of the UTF-8 bytes of the string. */
	public static String generateMD5OfString(String value) {
		// DigestUtils encodes the string as UTF-8; the result is always 32 lowercase hex
		// characters.
		return DigestUtils.md5Hex(value);
	}
}
