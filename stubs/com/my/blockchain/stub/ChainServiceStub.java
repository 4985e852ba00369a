package com.my.blockchain.stub;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.my.blockchain.client.ChainNode;
import com.my.blockchain.client.Key;
import com.my.blockchain.client.Message;
import com.my.blockchain.client.MyConst;
import com.util.CertUtils;

/**
 * 区块链服务的替身（stand-in），只供测试与示例使用，不是真正的区块链服务。
 * 在本机起一个引导节点（端口 10001）、一个备用引导节点和若干节点，按 Connection 与 RpcUtils
 * 的方式说 ZeroMQ REQ/REP 文本协议；节点共享一个账本，节点之间的共识不在其中。
 */
public class ChainServiceStub {

	/** 交易被接受时回复的 code */
	public static final int ACCEPTED = 2000;
	/** 交易被拒绝时回复的 code */
	public static final int REJECTED = 4000;

	private static final int GUIDE_PORT = 10001; // Connection 询问的引导节点端口
	private static final int MIN_NODES = 4; // 节点数少于4时不能添加交易

	private final String ip;
	private final List<Node> nodes = new ArrayList<>();
	private final List<String> ledger = new ArrayList<>();
	private final Endpoint guide;
	private final Endpoint backupGuide;
	private int next = 0; // 下一个网关的序号

	/**
	 * 起引导节点、备用引导节点与 amount 个节点
	 * 
	 * @param amount 节点数量
	 * @param ip 绑定的地址
	 * @throws Exception
	 */
	public ChainServiceStub(int amount, String ip) throws Exception {
		this.ip = ip;
		for (int id = 1; id <= amount; id++) {
			nodes.add(new Node(id));
		}
		guide = new Endpoint(ip, GUIDE_PORT, this::guide);
		backupGuide = new Endpoint(ip, 0, this::guide);
	}

	/**
	 * 停止一个节点，关闭它的端口
	 * 
	 * @param id 节点id
	 * @throws InterruptedException
	 */
	public void stop(int id) throws InterruptedException {
		for (Node node : nodes) {
			if (node.info.getId() == id) {
				node.stop();
			}
		}
	}

	/**
	 * 停止所有节点与引导节点
	 * 
	 * @throws InterruptedException
	 */
	public void close() throws InterruptedException {
		for (Node node : nodes) {
			node.stop();
		}
		guide.close();
		backupGuide.close();
	}

	/**
	 * 两个引导节点的命令
	 */
	private synchronized String guide(String msg) throws Exception {
		List<ChainNode> running = new ArrayList<>();
		for (Node node : nodes) {
			if (node.clientEndpoint.running) {
				running.add(node.info);
			}
		}
		if (msg.startsWith(MyConst.CLIENT_CAN_CONNECTION)) {
			return String.valueOf(running.size() >= MIN_NODES);
		}
		if (msg.startsWith(MyConst.CLIENT_GETGUIDEIP)) { // 回答另一个引导节点
			String main = ip + ":" + GUIDE_PORT;
			return msg.substring(MyConst.CLIENT_GETGUIDEIP.length()).equals(main) ? ip + ":" + backupGuide.port : main;
		}
		if (msg.startsWith(MyConst.CLIENT_GETGATEWAY)) {
			Certificate clientCert = CertUtils.getCertFromBase64(msg.substring(MyConst.CLIENT_GETGATEWAY.length()));
			ChainNode node = running.get(next++ % running.size());
			JSONObject gateway = new JSONObject();
			gateway.put("id", node.getId());
			gateway.put("ip", node.getIp());
			gateway.put("port", node.getPort());
			gateway.put("client_port", node.getClientPort());
			gateway.put("cert", CertUtils.getBase64FromCert(node.getKeys().getCertificate()));
			gateway.put("encKey", encrypt(node.getKeys().getEncryptKey(), clientCert));
			JSONObject rep = new JSONObject();
			rep.put("amount", running.size());
			rep.put("clientEncKey", encrypt(CertUtils.getRandomString(32), clientCert));
			rep.put("gateway", gateway);
			return rep.toJSONString();
		}
		throw new IllegalArgumentException("unknown command: " + msg);
	}

	/**
	 * 用客户端证书加密密钥字符串，再做Base64
	 */
	private static String encrypt(String keyStr, Certificate clientCert) throws Exception {
		return new String(CertUtils.base64Encode(CertUtils.encrypt(keyStr.getBytes(), clientCert)));
	}

	/**
	 * 一个节点：自己的证书、私钥与密钥字符串，客户端端口与交易端口
	 */
	private class Node {
		private final ChainNode info = new ChainNode();
		private final Endpoint txEndpoint;
		private final Endpoint clientEndpoint;

		Node(int id) throws Exception {
			Key keys = CertUtils.genKeys();
			keys.setEncryptKey(CertUtils.getRandomString(32));
			info.setId(id);
			info.setIp(ip);
			info.setKeys(keys);
			txEndpoint = new Endpoint(ip, 0, this::take);
			clientEndpoint = new Endpoint(ip, 0, msg -> {
				if (!msg.startsWith(MyConst.REQUEST_ALLOCATION_PORT)) {
					throw new IllegalArgumentException("unknown command: " + msg);
				}
				return String.valueOf(txEndpoint.port);
			});
			info.setPort(txEndpoint.port);
			info.setClientPort(clientEndpoint.port);
		}

		/**
		 * 接受发给本节点、签名正确的交易，追加到共享账本
		 */
		private String take(String msg) throws Exception {
			Message m = JSON.parseObject(msg, Message.class);
			String signiture = CertUtils.getMD5(JSON.toJSONString(m.getTrans()) + info.getKeys().getEncryptKey());
			boolean accepted = m.getGatewayId() == info.getId() && signiture.equals(m.getSigniture());
			JSONObject rep = new JSONObject();
			synchronized (ledger) {
				if (accepted) {
					ledger.addAll(m.getTrans());
				}
				rep.put("height", ledger.size());
			}
			rep.put("code", accepted ? ACCEPTED : REJECTED);
			rep.put("gatewayId", info.getId());
			return rep.toJSONString();
		}

		private void stop() throws InterruptedException {
			clientEndpoint.close();
			txEndpoint.close();
		}
	}

	/**
	 * 处理一条请求，返回回复
	 */
	private interface Handler {
		String handle(String msg) throws Exception;
	}

	/**
	 * 一个 REP 端口：每条请求交给 handler 并回复其结果，直到 close()
	 */
	private static class Endpoint extends Thread {
		private final ZContext context = new ZContext();
		private final ZMQ.Socket socket = context.createSocket(SocketType.REP);
		private final Handler handler;
		private final int port;
		private volatile boolean running = true;

		Endpoint(String ip, int port, Handler handler) {
			this.handler = handler;
			socket.setReceiveTimeOut(100);
			if (port == 0) {
				this.port = socket.bindToRandomPort("tcp://" + ip);
			} else {
				socket.bind("tcp://" + ip + ":" + port);
				this.port = port;
			}
			setDaemon(true);
			start();
		}

		@Override
		public void run() {
			while (running) {
				String msg = socket.recvStr();
				if (msg == null) {
					continue;
				}
				String rep;
				try {
					rep = handler.handle(msg);
				} catch (Exception e) {
					rep = e.toString();
				}
				socket.send(rep);
			}
			context.close();
		}

		private void close() throws InterruptedException {
			running = false;
			join();
		}
	}

	/**
	 * 起替身服务，直到进程被停止。参数：[节点数量，默认4] [绑定的地址，默认127.0.0.1]
	 */
	public static void main(String[] args) throws Exception {
		int amount = args.length > 0 ? Integer.parseInt(args[0]) : 4;
		String ip = args.length > 1 ? args[1] : "127.0.0.1";
		new ChainServiceStub(amount, ip);
		System.out.println("Stand-in blockchain service ready: " + amount + " nodes, guide node " + ip + ":" + GUIDE_PORT);
		Thread.currentThread().join();
	}

}
