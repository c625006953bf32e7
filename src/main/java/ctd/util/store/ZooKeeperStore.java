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
	private final ZooKeeper zk;

	public ZooKeeperStore(String address) throws StoreException {
		final CountDownLatch connected = new CountDownLatch(1);
		try {
			zk = new ZooKeeper(address, 30000, new Watcher() {
				@Override
				public void process(WatchedEvent e) {
					if (e.getState() == Event.KeeperState.SyncConnected) {
						connected.countDown();
					}
				}
			});
			connected.await(30, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new StoreException(e);
		}
	}

	@Override
	public boolean isPathExist(String path) throws StoreException {
		try {
			return zk.exists(path, false) != null;
		} catch (Exception e) {
			throw new StoreException(e);
		}
	}

	@Override
	public void createPath(String path, byte[] data) throws StoreException {
		create(path, data, CreateMode.PERSISTENT);
	}

	@Override
	public void createTempPath(String path, byte[] data) throws StoreException {
		create(path, data, CreateMode.EPHEMERAL);
	}

	private void create(String path, byte[] data, CreateMode mode) throws StoreException {
		try {
			zk.create(path, data, Ids.OPEN_ACL_UNSAFE, mode);
		} catch (Exception e) {
			throw new StoreException(e);
		}
	}

	@Override
	public void delete(String path) throws StoreException {
		try {
			zk.delete(path, -1);
		} catch (Exception e) {
			throw new StoreException(e);
		}
	}

	@Override
	public byte[] getData(String path) throws StoreException {
		try {
			return zk.getData(path, false, null);
		} catch (Exception e) {
			throw new StoreException(e);
		}
	}

	@Override
	public void setData(String path, byte[] data) throws StoreException {
		try {
			zk.setData(path, data, -1);
		} catch (Exception e) {
			throw new StoreException(e);
		}
	}

	/**
	 * 监听节点数据，每次修改后把新数据交给listener
	 */
	public void watch(final String path, final Consumer<byte[]> listener) throws StoreException {
		try {
			if (zk.exists(path, false) == null) {
				zk.create(path, new byte[0], Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			}
		} catch (KeeperException.NodeExistsException e) {
		} catch (Exception e) {
			throw new StoreException(e);
		}
		Watcher watcher = new Watcher() {
			@Override
			public void process(WatchedEvent e) {
				try {
					listener.accept(zk.getData(path, this, null));
				} catch (Exception x) {
				}
			}
		};
		try {
			zk.getData(path, watcher, null);
		} catch (Exception e) {
			throw new StoreException(e);
		}
	}
}
