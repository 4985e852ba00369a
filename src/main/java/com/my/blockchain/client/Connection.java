/*
 * Connects a client to the blockchain network and submits transaction lists to a gateway node over
 * ZeroMQ request/reply sockets. The constructor asks the guide node whether clients may connect.
 * It then fetches a backup guide address and a gateway, and opens a socket on a port the gateway
 * allocates. send signs each batch with an MD5 over its JSON and the gateway's AES key. On a
 * timeout it switches to a different gateway, up to twice. All connection state is static, so
 * every instance shares one gateway, one socket and one ZContext.
 */
package com.my.blockchain.client;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.util.CertUtils;
import com.util.RpcUtils;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Base64;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * 客户端所需的数据链接
 */
public class Connection {

	/**
	 * Holds the context of the current socket only; getSocket closes it before creating the next
	 * one.
	 */
	private static ZContext context = null;
	/**
	 * REQ socket to the current gateway; null until the constructor or a failover in send opens
	 * one.
	 */
	private static ZMQ.Socket client = null;
	/**
	 * Current gateway with its id, addresses and decrypted AES key; set in the constructor and
	 * replaced only on failover in send.
	 */
	private static ChainNode gateway_node = null;

	/**
	 * Guide node asked for permission, the backup guide and gateways; the backup pair below is
	 * filled by getGuideIp and used by getGateway only when the primary times out.
	 */
	private static String guideIP = null;
	private static int guidePort = 10001;
	private static String guideIP_bk = null;
	private static int guidePort_bk = 10001;

	/**
	 * 客户端连接
	 * 
	 * @param clientId
	 * @param IP 引导节点IP
	 * @throws Exception
	 */
	public Connection(String clientId, String IP) throws Exception {
		guideIP = IP;
		String rep = null;

		try {

			// A null reply means the guide did not answer within 3 seconds; null or "false" is
			// rejected after this try block.
			rep = RpcUtils.sendRequst(guideIP, guidePort, 3000, MyConst.CLIENT_CAN_CONNECTION);
			// 如果连接结果为true时
			if ("true".equals(rep)) {
				// Because gateway_node is static, this setup runs only for the first successful
				// instance; a later instance's clientId is not stored, though guideIP is still
				// overwritten.
				if (gateway_node == null) {
					ClientEntity.setClientId(clientId);
					// The backup guide has to be known before getGateway, which falls back to it
					// when the primary guide times out.
					getGuideIp();
					gateway_node = getGateway();
				}
			}
		} catch (IOException e) {
			Exception ex = new Exception("The gateway could not be determined, Please make sure My blockchain service is started.");
			// The original exception is rethrown with the explanatory message attached as a
			// suppressed exception.
			e.addSuppressed(ex);
			throw e;
		}

		if (rep==null||rep.equals("false")){
			throw new Exception("The number of my-blockchain nodes is less than 4.");
		}
		
		try {
			if (client == null) {
				client = getSocket();
			}
		} catch (Exception e) {
			// When getSocket itself throws, client has not been assigned yet, so in that case only
			// the context is closed.
			if (client != null) {
				client.close();
			}
			if (context != null) {
				context.close();
			}
			Exception ex = new Exception("My blockchain service is not started, unable to send transaction.");
			e.addSuppressed(ex);
			throw e;
		}
	}


	/**
	 * 发送交易
	 * 
	 * @param list
	 * @param timestamp
	 * @return
	 * @throws Exception 
	 */
	public synchronized String send(List<String> list, long timestamp) throws Exception {
		try {
			if (gateway_node == null) {
				// Waits once for 3 seconds, then continues whether or not a gateway has been set.
				Thread.sleep(3000L);
			}
		} catch (Exception e) {
			Exception ex = new Exception("My blockchain service is not started, unable to send transaction.");
			e.addSuppressed(ex);
			throw e;
		}

		String trans = JSON.toJSONString(list);
		// The signature is the lowercase hex MD5 of the JSON array followed by the gateway's AES
		// key, so it is recomputed whenever the gateway changes.
		String signiture = CertUtils.getMD5(trans + gateway_node.getKeys().getEncryptKey());
		Message m = new Message();
		m.setClientId(ClientEntity.getClientId());
		m.setGatewayId(gateway_node.getId());
		m.setTrans(list);
		m.setSigniture(signiture);
		m.setTimestamp(timestamp);
		
		String rep = null;
		if (client != null) {
			try {
				// recvStr blocks for at most the 17-second receive timeout set in getSocket and
				// returns null when it expires.
				client.send(JSON.toJSONString(m), ZMQ.NOBLOCK);// 发送交易
				rep = client.recvStr();
			} catch (Exception e) {
				rep = null;
			}

			if (rep == null) { // 超时时
				// A REQ socket that has sent without receiving a reply cannot send again, so it is
				// closed and a new socket is opened to the new gateway.
				try {
					if (client != null) {
						client.close();
						client = null;
					}
					ChainNode node = getGateway();
					// Asks the guide repeatedly until it names a gateway whose id differs from the
					// one that timed out; each call also generates a fresh client key pair.
					while (node.getId() == gateway_node.getId()) {
						node = getGateway();
					}
					gateway_node = node;
					client = getSocket();

					signiture = CertUtils.getMD5(trans + gateway_node.getKeys().getEncryptKey());
					m.setSigniture(signiture);
					m.setGatewayId(gateway_node.getId());
					client.send(JSON.toJSONString(m), ZMQ.NOBLOCK);
					rep = client.recvStr();

				} catch (Exception e) {
					rep = null;
				}
			}

			// Second and last failover; unlike the first one, an exception here is rethrown
			// instead of leaving rep null.
			if (rep == null) { // 超时时
				try {
					if (client != null) {
						client.close();
						client = null;
					}
					ChainNode node = getGateway();
					while (node.getId() == gateway_node.getId()) {
						node = getGateway();
					}
					gateway_node = node;
					client = getSocket();
					signiture = CertUtils.getMD5(trans + gateway_node.getKeys().getEncryptKey());
					m.setSigniture(signiture);
					m.setGatewayId(gateway_node.getId());
					client.send(JSON.toJSONString(m), ZMQ.NOBLOCK);
					rep = client.recvStr();

				} catch (Exception e) {
					Exception ex = new Exception("My blockchain service is not started, unable to send transaction.");
					e.addSuppressed(ex);
					throw e;
				}
			}
		}

		if (rep == null) { // 没有可用连接或仍超时时
			throw new Exception("My blockchain service is not started, unable to send transaction.");
		}
		JSONObject obj = JSON.parseObject(rep);
		int code = obj.getIntValue("code");
		// Code 3001 causes one resend of the same message on the current socket, and that second
		// reply is returned whatever its code.
		if (code == 3001) {
			client.send(JSON.toJSONString(m), ZMQ.NOBLOCK);
			rep = client.recvStr();
		}

		return rep;
	}

	/**
	 * 向网关节点申请端口并创建连接。
	 * 
	 * @return
	 */
	private synchronized ZMQ.Socket getSocket() {
		// The gateway's client port replies with the port number to connect to; this request waits
		// at most 3 seconds.
		String port = RpcUtils.sendRequst(gateway_node.getIp(), gateway_node.getClientPort(), 3000,
				MyConst.REQUEST_ALLOCATION_PORT);

		if (context != null) {
			context.close(); // 关闭上一个网关连接的上下文
		}
		// Each socket gets its own fresh ZContext, so the context field always belongs to the
		// socket being returned.
		context = new ZContext();
		ZMQ.Socket socket = context.createSocket(SocketType.REQ);
		socket.setReceiveTimeOut(17000);// 接收超时17秒
		socket.connect("tcp://" + gateway_node.getIp() + ":" + port);
		return socket;
	}

	/**
	 * 从引导节点获取网关节点信息
	 * 
	 * @return
	 * @throws UnrecoverableKeyException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 * @throws InterruptedException
	 * @throws InvalidKeyException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	private synchronized ChainNode getGateway() throws UnrecoverableKeyException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException, InterruptedException, InvalidKeyException,
			NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {

		// 生成公/私钥
		ClientEntity.setKeys(CertUtils.genKeys()); // 此处生成的证书密钥用于节点之间传输的安全，
		// 不作为发送交易的签名使用。
		String certStr = CertUtils.getBase64FromCert(ClientEntity.getKeys().getCertificate());
		// Each lookup sends the certificate of a newly generated key pair, so the guide can
		// encrypt the AES keys in its reply for this client.
		String msg = MyConst.CLIENT_GETGATEWAY + certStr;
		String rep = RpcUtils.sendRequst(guideIP, guidePort, 3000, msg);

		if (rep == null) { //超时时
			rep = RpcUtils.sendRequst(guideIP_bk, guidePort_bk, 3000, msg);
		}
		// Returns null when neither guide answers within 3 seconds.
		if (rep == null) return null;
		
		JSONObject obj = JSONObject.parseObject(rep);
		int amount = obj.getIntValue("amount"); // 当前结点数量
		String clientEncKey = obj.getString("clientEncKey"); // 当前请求客户端的aes密钥，密钥用客户端证书公钥进行加密

		// 解密得到aes密钥
		byte[] bt_key = Base64.getDecoder().decode(clientEncKey.getBytes());
		// Decrypts with the private key generated at the start of this same call, so the reply
		// must belong to this request.
		byte[] bt = CertUtils.decrypt(bt_key, ClientEntity.getKeys().getPrivateKey());
		clientEncKey = new String(bt);

		// 保存节点数量与aes密钥
		ClientEntity.setViewAmount(amount);
		// Overwritten on every lookup, together with the client's key pair.
		ClientEntity.getKeys().setEncryptKey(clientEncKey);

		JSONObject gateway = obj.getJSONObject("gateway");
		int m_id = gateway.getIntValue("id");
		String m_ip = gateway.getString("ip");
		int m_port = gateway.getIntValue("port");
		int client_port = gateway.getIntValue("client_port");
		String m_cert = gateway.getString("cert");
		String m_encKey = gateway.getString("encKey");
		// The gateway's AES key also arrives RSA-encrypted for this client; send appends it to the
		// JSON before hashing.
		bt_key = Base64.getDecoder().decode(m_encKey.getBytes());
		bt = CertUtils.decrypt(bt_key, ClientEntity.getKeys().getPrivateKey());
		m_encKey = new String(bt);

		// 保存网关信息
		ChainNode node = new ChainNode();
		node.setId(m_id);
		node.setIp(m_ip);
		node.setPort(m_port);
		node.setClientPort(client_port);

		Key mk = new Key();
		mk.setEncryptKey(m_encKey);
		mk.setCertificate(CertUtils.getCertFromBase64(m_cert));
		// The client keeps only the gateway's certificate and AES key; it holds no private key for
		// the gateway.
		mk.setPrivateKey(null);

		node.setKeys(mk);

		return node;
	}
	
	/**
	 * 获取备用引导节点的IP与端口。
	 */
	private synchronized void getGuideIp() {
		// The command carries the primary guide's own address and port.
		String msg = MyConst.CLIENT_GETGUIDEIP + guideIP+":"+guidePort;
		String rep = RpcUtils.sendRequst(guideIP, guidePort, 3000, msg);
		
		if (rep == null) return;//超时时 
		// Expects "host:port". For example, a reply ending in ":10002" sets the backup port to
		// 10002. A timeout leaves the backup pair unchanged.
		String tmp[] = rep.split(":");
		guideIP_bk = tmp[0];
		guidePort_bk = Integer.parseInt(tmp[1]);
	}

}
