/*
 * Hashes the UTF-8 bytes of a string with MD5 and hex-encodes them, turning any exception into an
 * Error.
 */
package com.ralnoza.androidclient.util;

import java.security.MessageDigest;

/**
 * MD5摘要
 *
 */
public class Md5Utils {

	/**
	 * MD5摘要,返回小写16进制字符串(用作缓存文件名)
	 * @param text
	 * @return
	 */
	public static String md5Encrypt(String text) {
		try {
			return StringUtils.toHexString(MessageDigest.getInstance("MD5").digest(text.getBytes("utf-8")));
		}
		catch(Exception e) {
			throw new Error(e);
		}
	}
}
