package com.ralnoza.androidclient.util;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;

import javax.crypto.Cipher;

/**
 * RSA算法工具
 *
 */
public class RsaUtils {
	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding"; //写全名, 避免Android与JDK的填充方式不同

	/**
	 * 生成1024位的RSA密钥对
	 * @return
	 * @throws Exception
	 */
	public static RasKeyPair genKeyPair() throws Exception {
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
		keyPairGenerator.initialize(1024);
		return new RasKeyPair(keyPairGenerator.generateKeyPair());
	}

	/**
	 * 用私钥解密
	 * @param data 密文, 1024位密钥时最长128字节
	 * @param privateKey
	 * @return 明文
	 * @throws Exception
	 */
	public static byte[] decryptByPrivateKey(byte[] data, PrivateKey privateKey) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		return cipher.doFinal(data);
	}

	/**
	 * RSA密钥对
	 *
	 */
	public static class RasKeyPair {
		private KeyPair keyPair;

		/**
		 * @param keyPair
		 */
		public RasKeyPair(KeyPair keyPair) {
			super();
			this.keyPair = keyPair;
		}

		/**
		 * @return 公钥, X.509编码的BASE64字符串
		 */
		public String getPublicKey() {
			return Base64Utils.encode(keyPair.getPublic().getEncoded());
		}

		/**
		 * @return 私钥
		 */
		public PrivateKey getPrivateKey() {
			return keyPair.getPrivate();
		}
	}
}
