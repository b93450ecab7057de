/*
 * Exercises the util classes that DataService's protocol uses. In the key exchange, the client
 * makes an RSA pair and the server side DES-encrypts a key with a fixed password and Base64s it.
 * It then RSA-encrypts that text with the client's public key, and the client reverses those steps
 * to get the key back. It also checks an AES round trip, and how StringUtils splits, decodes and
 * removes query parameters.
 */
package com.ralnoza.androidclient.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ralnoza.androidclient.util.Base64Utils;
import com.ralnoza.androidclient.util.DesUtils;
import com.ralnoza.androidclient.util.RsaUtils;
import com.ralnoza.androidclient.util.StringUtils;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The parts of DataService's protocol that rest on the util classes: the key exchange and the
 * query parameters that encryptURL encrypts one by one.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

	@Test
	public void keyExchangeGivesTheServersDesKeyBack() throws Exception {
		RsaUtils.RasKeyPair keyPair = RsaUtils.genKeyPair();
		//服务器端: 用客户端公钥包装DES密钥, 以系统版本为DES密码
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		// The public key is Base64 text of an X.509 encoding, as the X509EncodedKeySpec shows.
		cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64Utils.decode(keyPair.getPublicKey()))));
		String answer = Base64Utils.encode(cipher.doFinal(DesUtils.desBase64Encrypt("k3Y9ab#d", "15", "utf-8", "DES").getBytes("utf-8")));
		//客户端: 与DataService.sendRequest相同的解密步骤
		String wrapped = new String(RsaUtils.decryptByPrivateKey(Base64Utils.decode(answer), keyPair.getPrivateKey()), "utf-8");
		assertEquals("k3Y9ab#d", DesUtils.desBase64Decrypt(wrapped, "15", "utf-8", "DES"));
		//AES: 同一密钥每次得到相同的加密密钥
		String key = DesUtils.generateDESKey("AES");
		// Text encrypted with a generated AES key decrypts back to the same value.
		assertEquals("值", DesUtils.desDecrypt(DesUtils.desEncrypt("值", key, "utf-8", "AES"), key, "utf-8", "AES"));
	}

	@Test
	public void queryParametersKeepEveryNameWhole() {
		// Repeated names gather their values in order, values are percent-decoded, and an empty
		// value becomes an empty string.
		Map<String, String[]> parameters = StringUtils.getQueryParameters("/site/a.shtml?a=1&a=2&mobile.fetch=x%20y&b=");
		// Keys keep the order in which each name first appears.
		assertEquals("[a, mobile.fetch, b]", parameters.keySet().toString());
		assertArrayEquals(new String[] {"1", "2"}, parameters.get("a"));
		assertArrayEquals(new String[] {"x y"}, parameters.get("mobile.fetch"));
		assertArrayEquals(new String[] {""}, parameters.get("b"));
		parameters = StringUtils.getQueryParameters("/site/a.shtml?rate=100%&b=2"); //不完整的%编码
		// An incomplete escape is kept as literal text, and the rest of the query still parses.
		assertArrayEquals(new String[] {"100%"}, parameters.get("rate"));
		assertArrayEquals(new String[] {"2"}, parameters.get("b"));
		// Only the exact name seq is removed; subseq, which ends with it, stays.
		assertEquals("/site/a.shtml?subseq=1", StringUtils.removeQueryParameters("/site/a.shtml?subseq=1&seq=2", "seq"));
	}
}
