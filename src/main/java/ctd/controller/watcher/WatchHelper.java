/*
 * Publishes and receives change notices through the ZooKeeper-backed store. Both directions do
 * nothing unless a ZooKeeper address is configured.
 */
package ctd.controller.watcher;

import ctd.dictionary.DictionaryController;
import ctd.util.AppContextHolder;
import ctd.util.store.StoreException;
import ctd.util.store.ZooKeeperStore;

import java.nio.charset.StandardCharsets;

/**
 * 集群模式下通过ActiveStore通知其他节点（如字典修改），单机模式下无其他节点
 */
public class WatchHelper {
	private static final String DICTIONARY_UPDATE = "dictionaryUpdate";

	public static void send(String type, String id, int version) throws StoreException {
		if (AppContextHolder.isZkOpen()) {
			// Writes the id as UTF-8 into the node named after the type, so type dictionaryUpdate
			// writes to "/dictionaryUpdate".
			AppContextHolder.getActiveStore().setData("/" + type, id.getBytes(StandardCharsets.UTF_8));
		}
	}

	public void start() throws StoreException {
		// On each change of the node's data, the new id is decoded and that dictionary is dropped
		// from the cache, so the next get reparses it.
		if (AppContextHolder.isZkOpen()) {
			((ZooKeeperStore) AppContextHolder.getActiveStore()).watch("/" + DICTIONARY_UPDATE,
					id -> DictionaryController.instance().reload(new String(id, StandardCharsets.UTF_8)));
		}
	}
}
