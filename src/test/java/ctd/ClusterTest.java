/*
 * Runs an in-process ZooKeeper on a free port and starts two WebApp nodes while the "zookeeper"
 * property points at it. The test checks that an online session, failed-logon counts and a policy
 * change made on one node take effect on the other.
 */
package ctd;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.Test;

public class ClusterTest {
	@Test
	public void nodesShareOnlineUsersLockOutAndPolicy() throws Exception {
		File dir = Files.createTempDirectory("zk").toFile();
		ServerCnxnFactory zk = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 60);
		zk.startup(new ZooKeeperServer(dir, dir, 2000));
		System.setProperty("zookeeper", "127.0.0.1:" + zk.getLocalPort());
		WebApp node1 = new WebApp(), node2 = new WebApp();
		node1.before();
		node2.before();
		System.clearProperty("zookeeper");
		try {
			WebApp.Browser admin = node1.new Browser();
			admin.enter("admin", 1);
			// Admin is online on node1, so node2 refuses a second session.
			assertEquals(502, node2.new Browser().logon("admin", "123").get("code"));
			assertEquals(501, node2.new Browser().logon("doctor", "bad").get("code"));
			admin.setPolicy(2, 0);
			// This is doctor's second failure across both nodes, which reaches the new limit of 2.
			assertEquals(501, node1.new Browser().logon("doctor", "bad").get("code"));
			Object code = null;
			// Waits up to 50 tries, 100 ms apart, for node2 to report the lock-out.
			for (int i = 0; i < 50 && !Integer.valueOf(502).equals(code); i++) {
				Thread.sleep(100);
				code = node2.new Browser().logon("doctor", "123").get("code");
			}
			assertEquals(502, code);
			admin.call("/logon/logout", null);
			assertEquals(200, node2.new Browser().logon("admin", "123").get("code"));
		} finally {
			node1.after();
			node2.after();
			zk.shutdown();
		}
	}
}
