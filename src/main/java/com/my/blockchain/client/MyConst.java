package com.my.blockchain.client;

/**
 * 定义节点通信的协议
 *
 */
public class MyConst {

	/**
	 * 节点 第一阶段和第二阶段交互消息命令
	 */
	public static final String NODE_PREPARE = "NODE_PREPARE:";

	/**
	 * 基础密钥分发协议命令 客户端用来获取当前系统可用的加密密钥信息
	 */
	public static final String NODE_GETKEYS = "NODE_GETKEYS:";

	
	/**
	 * 获取网关节点连接参数 客户端从引导节点得到可连接的网关节点信息的命令
	 */
	public static final String CLIENT_GETGATEWAY = "CLIENT_GETGATEWAY:";
	

	/**
	 * 获取备用引导节点的IP与端口
	 */
	public static final String CLIENT_GETGUIDEIP = "CLIENT_GETGUIDEIP:";
	
	/**
	 * 节点检测是否可以成为网关节点 该节点被引导节点询问是否可以作为网关节点使用的命令
	 */
	public static final String CAN_BE_GATEWAY = "CAN_BE_GATEWAY:";
	
	/**
	 * 客户端向网关节点请求分配连接端口使用的命令
	 */
	public static final String REQUEST_ALLOCATION_PORT = "REQUEST_ALLOCATION_PORT:";

	

	/**
	 * 客户端与网关节点连接 客户端与网关节点连接前向引导节点进行验证的命令 [若参与节点数小于4，
	 * 则不能向区块链系统添加任何交易]
	 */
	public static final String CLIENT_CAN_CONNECTION = "CLIENT_CAN_CONNECTION:";
	

}
