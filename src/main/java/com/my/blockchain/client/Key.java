/*
 * Groups one party's crypto material: a java.security Certificate, the matching PrivateKey and an
 * AES key kept as a string. Each field is null until its setter is called, and nothing here checks
 * that the certificate and private key belong together.
 */
package com.my.blockchain.client;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * 证书、私钥与加密密钥
 *
 */
public class Key {

	private Certificate certificate = null;//证书
	private PrivateKey privateKey = null;//私钥
	private String encryptKey = null;//aes密钥字符串

	public Certificate getCertificate() {
		return certificate;
	}
	public void setCertificate(Certificate certificate) {
		this.certificate = certificate;
	}
	public PrivateKey getPrivateKey() {
		return privateKey;
	}
	public void setPrivateKey(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}
	public String getEncryptKey() {
		return encryptKey;
	}
	public void setEncryptKey(String encryptKey) {
		this.encryptKey = encryptKey;
	}

}
