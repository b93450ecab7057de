package com.ralnoza.androidclient.util;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class DesUtils {
	
	/**
	 * DES算法加密
	 * @param source
	 * @param key
	 * @param charset
	 * @param desTransformation
	 * @return
	 * @throws Exception
	 */
	public static String desEncrypt(String source, String key, String charset, String desTransformation) throws Exception{
		byte[] encryptedBytes = desEncrypt(source.getBytes(charset==null ? "utf-8" : (charset.compareToIgnoreCase("unicode")==0 ? "UnicodeBig" : charset)), key, desTransformation);
		return StringUtils.toHexString(encryptedBytes);
	}
	
	/**
	 * DES算法加密,返回BASE64字符串
	 * @param source
	 * @param key
	 * @param charset
	 * @param desTransformation
	 * @return
	 * @throws Exception
	 */
	public static String desBase64Encrypt(String source, String key, String charset, String desTransformation) throws Exception {
		byte[] encryptedBytes = desEncrypt(charset==null ? source.getBytes() : source.getBytes(charset.compareToIgnoreCase("unicode")==0 ? "UnicodeBig" : charset), key, desTransformation);
		return Base64Utils.encode(encryptedBytes);
	}
	
	/**
	 * DES算法加密
	 * @param sourceBytes
	 * @param key
	 * @param desTransformation
	 * @return
	 * @throws Exception
	 */
	public static byte[] desEncrypt(byte[] sourceBytes, String key, String desTransformation) throws Exception {
		Cipher cipher = Cipher.getInstance(desTransformation==null ? "DES" : desTransformation);   
		cipher.init(Cipher.ENCRYPT_MODE, generateDESKey(key, desTransformation));   
		return cipher.doFinal(resetDESSource(sourceBytes, desTransformation));
	}
	
	/**
	 * DES算法解密
	 * @param encryptedString 16进制表示的被加密字符串
	 * @param passwordString 密码
	 * @return 明文
	 * @throws Exception
	 */
	public static String desDecrypt(String encryptedString, String passwordString, String charset, String desTransformation) throws Exception {
		byte[] bytes = new byte[encryptedString.length() / 2];
		for(int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(encryptedString.substring(i * 2, i * 2 + 2), 16);
		}
		byte[] sourceBytes = desDecrypt(bytes, passwordString, desTransformation);
		return new String(sourceBytes, charset==null ? "utf-8" : (charset.compareToIgnoreCase("unicode")==0 ? "UnicodeBig" : charset));
	}
	
	/**
	 * DES算法解密
	 * @param encodeString BASE64编码的字符串
	 * @param passwordString 密码
	 * @return
	 * @throws Exception
	 */
	public static String desBase64Decrypt(String encodeString, String passwordString, String charset, String desTransformation) throws Exception {
		byte[] bytes = Base64Utils.decode(encodeString);
		byte[] sourceBytes = desDecrypt(bytes, passwordString, desTransformation);
		return charset==null ? new String(sourceBytes) : new String(sourceBytes, charset.compareToIgnoreCase("unicode")==0 ? "UnicodeBig" : charset);
	}

	/**
	 * DES算法解密
	 * @param encryptedBytes 被加密字节
	 * @param passwordString 密码
	 * @return 明文字节
	 * @throws Exception
	 */
	public static byte[] desDecrypt(byte[] encryptedBytes, String passwordString, String desTransformation) throws Exception {
		Cipher cipher = Cipher.getInstance(desTransformation==null ? "DES" : desTransformation);   
		cipher.init(Cipher.DECRYPT_MODE, generateDESKey(passwordString, desTransformation));   
		return cipher.doFinal(encryptedBytes);
	}
	
	/**
	 * 生成随机密码,DES为8位,AES为16位
	 * @return
	 */
	public static String generateDESKey(String desTransformation) {
		final String keyChars = " 1234567890-=!@#$%^&*()_+[]\\{}|;':\"<>?,./abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
		SecureRandom random = new SecureRandom();
		String key = "";
		for(int i = 0, keySize = desTransformation==null || !desTransformation.startsWith("AES") ? 8 : 16; i < keySize; i++) {
			key += keyChars.charAt(random.nextInt(keyChars.length()));
		}
		return key;
	}
	
	/**
	 * 根据DES算法重置源字符串(补齐8或16的整数倍长)
	 * @param sourceBytes
	 * @return
	 */
	private static byte[] resetDESSource(byte[] sourceBytes, String desTransformation) {
		int len = desTransformation==null || !desTransformation.startsWith("AES") ? 8 : 16;
		if(desTransformation!=null && sourceBytes.length%len!=0 && desTransformation.endsWith("NoPadding")) {
			byte[] newBytes = new byte[sourceBytes.length/len*len + len];
			System.arraycopy(sourceBytes, 0, newBytes, 0, sourceBytes.length);
			return newBytes;
		}
		return sourceBytes;
	}
	
	/**
	 * 生成DES密码
	 * @return
	 * @throws Exception 
	 */
	private static SecretKey generateDESKey(String key, String desTransformation) throws Exception {
		if(desTransformation==null || !desTransformation.startsWith("AES")) {
			int len = 8;
			if(key.length()>len) key = key.substring(0, len);
			for(int i = len - key.length(); i > 0; i--) key = " " + key; //补齐
			// 创建一个DESKeySpec对象   
			DESKeySpec dks = new DESKeySpec(key.getBytes());   
			// 创建一个密钥工厂   
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");   
			// 密钥工厂根据DESKeySpec对象产生密钥   
			return keyFactory.generateSecret(dks);
		}
		// AES takes the 16 characters of the key itself (as generateDESKey gives it), padded like
		// the DES key, so the same key always gives the same cipher key.
		if(key.length()>16) key = key.substring(0, 16);
		for(int i = 16 - key.length(); i > 0; i--) key = " " + key; //补齐
		return new SecretKeySpec(key.getBytes(), "AES");
	}
}
