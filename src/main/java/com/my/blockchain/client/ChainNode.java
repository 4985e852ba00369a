/*
 * Plain data holder for one node: its id, IP, a node port, a client connection port and its Key.
 * Every field starts at 0 or null and changes only through its own setter.
 */
package com.my.blockchain.client;

/**
 * 区块链节点
 *
 */
public class ChainNode {

	private int id = 0;//节点id
	private String ip = null;//节点IP
	private int port = 0;//节点端口
	private int clientPort = 0;//客户端连接端口
	/**
	 * The Key is held by reference, so a change made to it through getKeys, or through the object
	 * passed to setKeys, is seen by this node as well.
	 */
	private Key keys = null;//节点证书与密钥

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public int getClientPort() {
		return clientPort;
	}
	public void setClientPort(int clientPort) {
		this.clientPort = clientPort;
	}
	public Key getKeys() {
		return keys;
	}
	public void setKeys(Key keys) {
		this.keys = keys;
	}

}
