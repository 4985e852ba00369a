/*
 * Exercises CertUtils round trips: public-key encryption with the matching private key, Base64 of
 * certificates and raw bytes, and AES under a string key. It also checks the MD5 hex digest and
 * the random alphanumeric string generator.
 */
package com.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.crypto.BadPaddingException;

import org.junit.Test;

import com.my.blockchain.client.Key;

/**
 * CertUtils 的测试
 */
public class CertUtilsTest {

	private static final byte[] DATA = "transfer 10 to node-2".getBytes();

	/**
	 * genKeys 生成的证书加密的数据由私钥解密；证书与数据经 Base64 往返不变；非Linux的Unix系统下同样生成密钥
	 */
	@Test
	public void keysFromKeytoolEncryptAndEncode() throws Exception {
		Key key = CertUtils.genKeys();
		assertArrayEquals(DATA, CertUtils.decrypt(CertUtils.encrypt(DATA, key.getCertificate()), key.getPrivateKey()));
		assertEquals(key.getCertificate(), CertUtils.getCertFromBase64(CertUtils.getBase64FromCert(key.getCertificate())));
		assertArrayEquals(DATA, CertUtils.base64Decode(CertUtils.base64Encode(DATA)));

		String os = System.getProperty("os.name");
		// os.name is set to a non-Linux value only for the second genKeys call. It is restored in
		// finally, so later code in the same JVM sees the real value.
		System.setProperty("os.name", "Mac OS X");
		try {
			assertNotNull(CertUtils.genKeys().getPrivateKey());
		} finally {
			System.setProperty("os.name", os);
		}
	}

	/**
	 * 同一密钥字符串 AES 加解密得回原数据，另一密钥字符串得不回
	 */
	@Test
	public void aesNeedsTheSameKeyString() throws Exception {
		byte[] encrypted = CertUtils.AESEncrypt(DATA, "key-one");
		assertArrayEquals(DATA, CertUtils.AESDecrypt(encrypted, "key-one"));
		// With the wrong key, AES may either throw BadPaddingException or return different bytes.
		// Both outcomes count as a pass.
		try {
			assertFalse(Arrays.equals(DATA, CertUtils.AESDecrypt(encrypted, "key-two")));
		} catch (BadPaddingException e) {
			// 填充不对，同样是解不出原数据
		}
	}

	/**
	 * MD5 摘要与随机字符串
	 */
	@Test
	public void md5AndRandomString() throws Exception {
		// A fixed MD5 value for "abc", so getMD5 must return 32 lowercase hex characters with no
		// separators.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", CertUtils.getMD5("abc"));
		assertTrue(CertUtils.getRandomString(12).matches("[a-zA-Z0-9]{12}"));
	}

}
