/*
 * Joins two byte ranges into a new array: for aLen 3 and bLen 2 the result has 5 bytes, with b's
 * bytes starting at index 3.
 */
package com.ralnoza.androidclient.util;

/**
 * 字节缓冲区
 *
 */
public class BufferUtils {

	/**
	 * 合并两段字节数组,a为null时aLen须为0
	 * @return
	 */
	public static byte[] concat(byte[] a, int aOff, int aLen, byte[] b, int bOff, int bLen) {
		byte[] result = new byte[aLen + bLen];
		if(aLen>0) {
			System.arraycopy(a, aOff, result, 0, aLen);
		}
		System.arraycopy(b, bOff, result, aLen, bLen);
		return result;
	}
}
