package com.my.blockchain.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.my.blockchain.stub.ChainServiceStub;

/**
 * Connection 经替身区块链服务的测试。Connection 的网关与连接是静态的，整个 JVM 共用：
 * 按名字顺序执行，停止网关的测试在最后。
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectionTest {

	private static ChainServiceStub network;

	@BeforeClass
	public static void startNetwork() throws Exception {
		network = new ChainServiceStub(4, "127.0.0.1");
	}

	@AfterClass
	public static void stopNetwork() throws Exception {
		network.close();
	}

	/**
	 * 4 个节点：两批交易都被接受，账本高度按批的大小增长
	 */
	@Test
	public void acceptsBatchesThroughTheGateway() throws Exception {
		Connection conn = new Connection("client-1", "127.0.0.1");
		// Checked right after connecting; it should equal the node count given to the stub.
		assertEquals(4, ClientEntity.getViewAmount());
		JSONObject first = JSON.parseObject(conn.send(Arrays.asList("tx-1", "tx-2"), 1L));
		JSONObject second = JSON.parseObject(conn.send(Arrays.asList("tx-3"), 2L));
		assertEquals(ChainServiceStub.ACCEPTED, first.getIntValue("code"));
		// Heights count the whole shared ledger. Two transactions give 2, then one more gives 3,
		// which holds only because this test sorts first by name.
		assertEquals(2, first.getIntValue("height"));
		assertEquals(ChainServiceStub.ACCEPTED, second.getIntValue("code"));
		assertEquals(3, second.getIntValue("height"));
	}

	/**
	 * 只有 3 个节点时不能连接
	 */
	@Test
	public void refusesFewerThanFourNodes() throws Exception {
		// A separate three-node stub on its own address, closed in finally so its ports are freed
		// even when an assertion fails.
		ChainServiceStub small = new ChainServiceStub(3, "127.0.0.3");
		try {
			Exception e = assertThrows(Exception.class, () -> new Connection("client-2", "127.0.0.3"));
			assertEquals("The number of my-blockchain nodes is less than 4.", e.getMessage());
		} finally {
			small.close();
		}
	}

	/**
	 * 引导节点端口上没有服务：抛出 Connection 自己的异常，而不是 NullPointerException
	 */
	@Test
	public void refusesWhenNoGuideAnswers() {
		Exception e = assertThrows(Exception.class, () -> new Connection("client-3", "127.0.0.2"));
		// An exact class comparison, so a subclass such as NullPointerException fails this check.
		assertEquals(Exception.class, e.getClass());
	}

	/**
	 * 正在用的网关停止后，下一批交易由另一个网关接受
	 */
	@Test
	public void switchesGatewayWhenItStops() throws Exception {
		Connection conn = new Connection("client-1", "127.0.0.1");
		// The reply names the gateway that took the batch, and that node is then stopped in the
		// shared network.
		int gateway = JSON.parseObject(conn.send(Arrays.asList("tx-4"), 3L)).getIntValue("gatewayId");
		network.stop(gateway);
		JSONObject reply = JSON.parseObject(conn.send(Arrays.asList("tx-5"), 4L));
		assertEquals(ChainServiceStub.ACCEPTED, reply.getIntValue("code"));
		assertNotEquals(gateway, reply.getIntValue("gatewayId"));
	}

}
