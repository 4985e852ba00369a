/*
 * Carries one batch of transactions from a client to the gateway node it was given: the client id,
 * the target gateway id, the transaction strings, a signature and a timestamp. Bean-style getters
 * and setters are the only behaviour, so any check of the signature or gateway happens in the code
 * that reads these fields.
 */
package com.my.blockchain.client;

import java.util.List;

/**
 * 客户端发送给网关节点的交易消息
 *
 */
public class Message {

	private String clientId = null;//客户端id
	private int gatewayId = 0;//网关节点id
	/**
	 * The list is stored by reference, so changing it after setTrans also changes the message's
	 * transactions.
	 */
	private List<String> trans = null;//交易列表
	private String signiture = null;//签名
	private long timestamp = 0;//时间戳

	public String getClientId() {
		return clientId;
	}
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	public int getGatewayId() {
		return gatewayId;
	}
	public void setGatewayId(int gatewayId) {
		this.gatewayId = gatewayId;
	}
	public List<String> getTrans() {
		return trans;
	}
	public void setTrans(List<String> trans) {
		this.trans = trans;
	}
	public String getSigniture() {
		return signiture;
	}
	public void setSigniture(String signiture) {
		this.signiture = signiture;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

}
