/*
 * Command-line demo: the first argument is the guide node's IP, and every further argument becomes
 * one transaction in a single batch whose reply is printed.
 */
package com.my.blockchain.client;

import java.util.Arrays;

/**
 * 示例：连接区块链服务，发送一批交易并打印回复
 *
 */
public class ClientExample {

	/**
	 * 参数：&lt;引导节点IP&gt; &lt;交易&gt;...
	 */
	public static void main(String[] args) throws Exception {
		Connection conn = new Connection("example-client", args[0]);
		System.out.println(conn.send(Arrays.asList(args).subList(1, args.length), System.currentTimeMillis()));
	}

}
