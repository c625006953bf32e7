/*
 * Implements the store on ZooKeeper, routing every operation through call so that any failure
 * surfaces as a StoreException with the ZooKeeper exception as cause. The constructor blocks until
 * the session reports SyncConnected or 30 seconds pass. watch keeps a watcher re-registered so
 * that each data change reaches the listener.
 */
package ctd.util.store;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs.Ids;
import org.apache.zookeeper.ZooKeeper;

/**
 * ActiveStore on a ZooKeeper server, shared by all nodes of the cluster
 */
public class ZooKeeperStore implements ActiveStore {
	/**
	 * Like Callable, but lets lambdas return values from ZooKeeper calls that throw checked
	 * exceptions.
	 */
	private interface Call<T> {
		T run() throws Exception;
	}

	private final ZooKeeper zk;

	public ZooKeeperStore(String address) throws StoreException {
		final CountDownLatch connected = new CountDownLatch(1);
		// 30000 ms is the session timeout; the default watcher counts the latch down once
		// connected.
		zk = call(() -> new ZooKeeper(address, 30000, e -> {
			if (e.getState() == Watcher.Event.KeeperState.SyncConnected) {
				connected.countDown();
			}
		}));
		// await returns false on timeout rather than throwing, so construction finishes whether or
		// not the connection was made within 30 seconds.
		call(() -> connected.await(30, TimeUnit.SECONDS));
	}

	private static <T> T call(Call<T> c) throws StoreException {
		try {
			return c.run();
		} catch (Exception e) {
			throw new StoreException(e);
		}
	}

	@Override
	public boolean isPathExist(String path) throws StoreException {
		return call(() -> zk.exists(path, false) != null);
	}

	@Override
	public void createPath(String path, byte[] data) throws StoreException {
		// Creates a persistent node with an open ACL; an existing path fails with
		// NodeExistsException inside a StoreException.
		call(() -> zk.create(path, data, Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT));
	}

	@Override
	public void createTempPath(String path, byte[] data) throws StoreException {
		// Ephemeral node, removed when this client's session ends.
		call(() -> zk.create(path, data, Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL));
	}

	@Override
	public void delete(String path) throws StoreException {
		call(() -> {
			// Version -1 deletes whatever the node's current version is.
			zk.delete(path, -1);
			return null;
		});
	}

	@Override
	public byte[] getData(String path) throws StoreException {
		return call(() -> zk.getData(path, false, null));
	}

	@Override
	public void setData(String path, byte[] data) throws StoreException {
		// Version -1 overwrites regardless of version, and each write fires the data watches set
		// by watch.
		call(() -> zk.setData(path, data, -1));
	}

	/**
	 * 监听节点数据，每次修改后把新数据交给listener
	 */
	public void watch(String path, Consumer<byte[]> listener) throws StoreException {
		try {
			// Ensures the node exists so that getData can set a watch on it; a node that already
			// exists is accepted.
			createPath(path, new byte[0]);
		} catch (StoreException e) {
			if (!(e.getCause() instanceof KeeperException.NodeExistsException)) {
				throw e;
			}
		}
		call(() -> zk.getData(path, new Watcher() {
			@Override
			public void process(WatchedEvent e) {
				try {
					// ZooKeeper watches fire only once, so reading again with this watcher re-arms
					// it while fetching the new data for the listener.
					listener.accept(zk.getData(path, this, null));
				} catch (Exception x) {
				}
			}
		}, null));
	}
}
