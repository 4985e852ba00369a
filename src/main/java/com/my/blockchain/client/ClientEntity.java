/*
 * Holds client-wide state in static fields, shared by every caller: the client id, the key pair
 * and AES key that each gateway lookup in Connection replaces, and the node count the guide node
 * reports.
 */
package com.my.blockchain.client;

/**
 * 客户端实体数据
 *
 */
public class ClientEntity {

	/**
	 * 客户端id
	 */
	private static String clientId = null;
	private static Key keys=null;//客户端证书与密钥
	private static int viewAmount = 0;//当前系统节点的数量
	

	public static String getClientId() {
		return clientId;
	}
	public static void setClientId(String clientId) {
		ClientEntity.clientId = clientId;
	}
	public static Key getKeys() {
		return keys;
	}
	public static void setKeys(Key keys) {
		ClientEntity.keys = keys;
	}
	public static int getViewAmount() {
		return viewAmount;
	}
	public static void setViewAmount(int viewAmount) {
		ClientEntity.viewAmount = viewAmount;
	}
	
	
}
