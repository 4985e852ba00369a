/*
 * Provides the cryptographic helpers that Connection uses in its gateway handshake and transaction
 * signing. genKeys creates an RSA key pair by running the JDK keytool command. It writes a
 * temporary PKCS12 keystore to the working directory, reads the entry back and deletes the file.
 * encrypt and decrypt apply RSA with a certificate's public key and a private key, and
 * certificates convert to and from Base64 of their DER bytes. The AES methods run CBC with a key
 * and IV cut from a SHA-1 hex digest of a passphrase, and getMD5 returns a hex digest.
 */
package com.util;

import com.my.blockchain.client.Key;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

public class CertUtils {
	private static final Logger logger = LogManager.getLogger(CertUtils.class);

	/**
	 * 为当前启动节点生成公私钥
	 * 
	 * @return Key类
	 * @throws IOException
	 * @throws InterruptedException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws UnrecoverableKeyException
	 */
	public static Key genKeys()
			throws IOException, InterruptedException, KeyStoreException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {

		// The keystore goes in the JVM working directory under a random 10-character alias, e.g.
		// cert_aB3dE9fGh1.p12, so concurrent calls collide only by chance.
		String basePath = System.getProperty("user.dir");
		String alias = CertUtils.getRandomString(10);
		String keystoreFile = basePath + "/cert_" + alias + ".p12"; //生成密钥文件名称
		String storeType = "PKCS12";
		String storePass = "https://owner.example";
		// Validity is given in days; 36500 is about one hundred years.
		int validity = 36500;
		// keytool -genkeypair creates a 2048-bit RSA key pair with a self-signed certificate whose
		// CN embeds the alias.
		String cmd = "keytool -genkeypair -alias " + alias + " -keyalg RSA -keysize 2048 -validity " + validity
				+ " -storetype " + storeType + " -keystore \"" + keystoreFile + "\" -storepass " + storePass + " -keypass "
				+ storePass + " -dname CN=node-" + alias + ",OU=my-blockchain,O=https://owner.example,C=CN";

		String os = System.getProperty("os.name"); // 获取操作系统
		if (!os.startsWith("Windows")) { // 引号只在Windows系统下由命令行解析，其他系统执行if语句内容
			cmd = "keytool -genkeypair -alias " + alias + " -keyalg RSA -keysize 2048 -validity " + validity
					+ " -storetype " + storeType + " -keystore " + keystoreFile + " -storepass " + storePass + " -keypass "
					+ storePass + " -dname CN=node-" + alias + ",OU=my-blockchain,O=https://owner.example,C=CN";
		}

		Runtime run = Runtime.getRuntime();
		// Runtime.exec(String) splits the command on whitespace and runs it without a shell, so
		// keytool receives the arguments token by token.
		Process p = run.exec(cmd);
		// A nonzero exit is only logged: the first line of stderr and of stdout are written, and
		// the command (password masked) only for exit value 1. The keystore is still opened below,
		// which throws an IOException if keytool created no file.
		if (p.waitFor() != 0) {
			if (p.exitValue() == 1)
				logger.error("Failed to generate certificate：" + cmd.replace(storePass, "******"));
			InputStream in = p.getErrorStream();
			BufferedReader read = new BufferedReader(new InputStreamReader(in));
			String result = read.readLine();
			if (result != null) {
				logger.error(result);
			}

			in = p.getInputStream();
			read = new BufferedReader(new InputStreamReader(in));
			result = read.readLine();
			if (result != null) {
				logger.error(result);
			}
		}

		Certificate mycert = null;
		PrivateKey privateKey = null;
		File ksFile = new File(keystoreFile);
		FileInputStream myKeyStore = new FileInputStream(ksFile);
		KeyStore ks = KeyStore.getInstance(storeType);
		ks.load(myKeyStore, storePass.toCharArray());
		Enumeration<String> enums = ks.aliases();
		// Closing is possible here because load has already read the keystore into memory, and the
		// aliases come from the loaded KeyStore.
		myKeyStore.close();
		String myAlias = null;
		while (enums.hasMoreElements()) {
			myAlias = enums.nextElement();
			// The alias match ignores case; if no key entry matches, the returned Key holds a null
			// certificate and a null private key.
			if (ks.isKeyEntry(myAlias) && alias.equalsIgnoreCase(myAlias)) {
				mycert = ks.getCertificate(alias);
				privateKey = (PrivateKey) ks.getKey(alias, storePass.toCharArray());
				break;
			}
		}
		// Deleted once the certificate and key are in memory, so a successful call leaves no
		// keystore on disk.
		ksFile.delete();  //删除生成的密钥文件
		
		Key key = new Key();
		key.setCertificate(mycert);
		key.setPrivateKey(privateKey);
		return key;
	}

	/**
	 * 用证书公钥对数据进行加密
	 * 
	 * @param data
	 * @param mycert
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public static byte[] encrypt(byte[] data, Certificate mycert)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		// Only the name "RSA" is taken from the KeyFactory; Cipher.getInstance("RSA") uses the
		// provider's default mode and padding, which decrypt must share.
		KeyFactory keyFactory = KeyFactory.getInstance("RSA"); // 获得一个RSA转换对象
		// 得到一个密码对象。"RSA"是针对么个转换的名称，其实就是说要使用RSA这种加密与解密的算法规则
		Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm()); // 创建RSA加密对象
		// Passing a Certificate makes the cipher encrypt with the certificate's public key.
		cipher.init(Cipher.ENCRYPT_MODE, mycert); // 初始化加密模式，让算法知道是加密的是时候需要使用mycert
		// 执行加密操作
		byte[] encryptedData = cipher.doFinal(data, 0, data.length);
		return encryptedData;
	}

	/**
	 * 将证书的Base64编码转换为证书对象
	 * 
	 * @param base64Str
	 * @return
	 * @throws CertificateException
	 */
	public static Certificate getCertFromBase64(String base64Str) throws CertificateException {
		// Expects standard Base64 of DER bytes, the form getBase64FromCert produces; malformed
		// Base64 throws IllegalArgumentException.
		byte[] encodedCert = Base64.getDecoder().decode(base64Str);
		ByteArrayInputStream inputStream = new ByteArrayInputStream(encodedCert);
		CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
		Certificate cert = certFactory.generateCertificate(inputStream);
		return cert;
	}

	/**
	 * 将证书对象转换为Base64编码字符串
	 * 
	 * @param mycert
	 * @return
	 * @throws CertificateException
	 */
	public static String getBase64FromCert(Certificate mycert) throws CertificateException {

		// Standard Base64 alphabet with no line breaks; the output is ASCII, so the platform
		// charset used by new String keeps it unchanged.
		return new String(Base64.getEncoder().encode(mycert.getEncoded()));

	}

	/**
	 * Base64编码数据转换
	 * 
	 * @param data
	 * @return
	 * @throws CertificateException
	 */
	public static byte[] base64Encode(byte[] data) throws CertificateException {
		return Base64.getEncoder().encode(data);
	}

	/**
	 * Base64解码数据转换
	 * 
	 * @param data
	 * @return
	 * @throws CertificateException
	 */
	public static byte[] base64Decode(byte[] data) throws CertificateException {
		return Base64.getDecoder().decode(data);
	}

	/**
	 * 用私钥进行数据解密
	 * 
	 * @param encryptData
	 * @param priKey
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public static byte[] decrypt(byte[] encryptData, PrivateKey priKey)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {

		// Builds the same "RSA" cipher as encrypt so that the mode and padding match.
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");

		// 得到一个密码对象。"RSA"是针对么个转换的名称，其实就是说要使用RSA这种加密与解密的算法规则
		Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm()); // 创建RSA解密对象

		// 初始化解密模式，让算法知道解密时需要使用priKey
		cipher.init(Cipher.DECRYPT_MODE, priKey);

		// 执行解密操作
		byte[] decryptedData = cipher.doFinal(encryptData, 0, encryptData.length);

		// The input is one RSA block; Connection turns the plain bytes into its AES key strings
		// with new String.
		return decryptedData;
	}

	/**
	 * 随机生成指定长度的数字+字母组成的字符串
	 */
	public static String getRandomString(int length) {
		// 定义一个固定基础字符串，包含所有的数字和所有的字母大小写
		String str = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		// 声明一个随机数对象
		Random random = new Random();
		// 为了后期获取取出的字符串，定义一个装取的容器
		StringBuffer sb = new StringBuffer();
		// 循环获取字符串中的某一个字符
		for (int i = 0; i < length; i++) {
			// 获得该数值大小，用于获取前面基础字符串获取到对应位置的字符
			int number = random.nextInt(str.length());
			// 将取出的字符追加到缓冲区末尾
			sb.append(str.charAt(number));
		}
		// Each character is drawn uniformly from the 62 letters and digits with a fresh
		// java.util.Random.
		return sb.toString();
	}

	/**
	 * 使用AES加密引擎进行加密操作
	 * 
	 * @param inData
	 * @param keyStr
	 * @return
	 * @throws Exception
	 */
	public static byte[] AESEncrypt(byte[] inData, String keyStr) throws Exception {
		// 生成密钥
		keyStr = genkey(keyStr);
		// addProvider returns -1 and changes nothing when Bouncy Castle is already installed, so
		// repeated calls register it once; the "BC" lookup below needs it registered.
		Security.addProvider(new BouncyCastleProvider());
		// 取SHA结果的前16位作为密钥，后16位作为IV
		String key = keyStr.substring(0, 16);
		// genkey returns 40 hex characters, so the key is characters 0–15 and the IV is characters
		// 24–39. Each is used as its 16 ASCII bytes, which gives AES-128.
		String iv = keyStr.substring(keyStr.length() - 16, keyStr.length());
		SecretKeySpec keyspec = new SecretKeySpec(key.getBytes(), "AES");
		IvParameterSpec ivspec = new IvParameterSpec(iv.getBytes());

		// PKCS7Padding is resolved by the Bouncy Castle provider named "BC", which is why the
		// provider is added first.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC"); // 加解密算法/模式/填充方式
		cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);

		// 执行加密操作
		byte[] encryptedData = cipher.doFinal(inData);

		return encryptedData;
	}

	/**
	 * 使用AES加密引擎进行解密操作
	 * 
	 * @param inData
	 * @param keyStr
	 * @return
	 * @throws Exception
	 */
	public static byte[] AESDecrypt(byte[] inData, String keyStr) throws Exception {
		// 生成密钥
		keyStr = genkey(keyStr);
		// Key and IV are derived exactly as in AESEncrypt; the same passphrase is required for
		// doFinal to succeed.
		Security.addProvider(new BouncyCastleProvider());
		// 取SHA结果的前16位作为密钥，后16位作为IV
		String key = keyStr.substring(0, 16);
		String iv = keyStr.substring(keyStr.length() - 16, keyStr.length());
		SecretKeySpec keyspec = new SecretKeySpec(key.getBytes(), "AES");
		IvParameterSpec ivspec = new IvParameterSpec(iv.getBytes());

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC"); // 加解密算法/模式/填充方式
		cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);

		// 执行解密操作
		byte[] decryptedData = cipher.doFinal(inData);

		return decryptedData;
	}

	/**
	 * 对密钥做SHA1摘要，返回大写十六进制字符串
	 * 
	 * @param keyStr
	 * @return
	 * @throws Exception
	 */
	private static String genkey(String keyStr) throws Exception {
		// 定义要生成的字符串表
		char[] HEX = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
		// 产生SHA加密算法引擎
		MessageDigest digest = MessageDigest.getInstance("SHA1");
		// 生成SHA加密原始Hash密码
		digest.update(keyStr.getBytes("UTF-8"));
		// 获取摘要字节
		byte[] hash = digest.digest();

		// SHA-1 yields 20 bytes, so the hex string is 40 characters long.
		int len = hash.length;
		StringBuilder buf = new StringBuilder(len * 2);
		for (int i = 0; i < len; ++i) {
			// Masking after the shift removes sign extension. For example, byte 0xAB (-85) gives
			// index 10, 'a', then 11, 'b'.
			buf.append(HEX[(hash[i] >> 4) & 0x0f]);
			buf.append(HEX[hash[i] & 0x0f]);
		}

		// The table is lowercase, so toUpperCase turns the letters into A–F; the key and IV bytes
		// depend on this casing.
		return buf.toString().toUpperCase();
	}

	/**
	 * 获得MD5校验码
	 * 
	 * @param str
	 * @return
	 * @throws Exception
	 */
	public static String getMD5(String str) throws Exception {
		// Hashes the UTF-8 bytes and returns 32 lowercase hex characters from Bouncy Castle's Hex
		// encoder; Connection uses this as the transaction signature.
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(str.getBytes("UTF-8"));
		return new String(Hex.encode(md.digest()));
	}

}
