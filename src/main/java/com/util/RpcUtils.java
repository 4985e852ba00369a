package com.util;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

public class RpcUtils {

	/**
	 * 发送RPC请求
	 * 
	 * @param ip ip地址
	 * @param port 端口号
	 * @param timeout 超时时间,单位为毫秒
	 * @param msg 发送的文本
	 * @return 返回字符串,超时则返回null
	 */
	public static String sendRequst(String ip, int port, int timeout, String msg) {
		ZContext context = new ZContext();
		ZMQ.Socket socket = context.createSocket(SocketType.REQ);
		String rep = null;
		try {
			if(timeout > 0) {
				socket.setReceiveTimeOut(timeout);
			}
			socket.connect("tcp://" + ip + ":" + port);
			socket.send(msg, ZMQ.NOBLOCK);
			rep = socket.recvStr();
		} finally {
			socket.close();
			context.close();
		}
		return rep;
	}
	
}
