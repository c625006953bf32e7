/*
 * Path-keyed byte store meant to be shared across cluster nodes; in the ZooKeeper implementation,
 * temp paths vanish when the creating session ends.
 */
package ctd.util.store;

public interface ActiveStore {
	boolean isPathExist(String path) throws StoreException;

	void createPath(String path, byte[] data) throws StoreException;

	void createTempPath(String path, byte[] data) throws StoreException;

	void delete(String path) throws StoreException;

	byte[] getData(String path) throws StoreException;

	void setData(String path, byte[] data) throws StoreException;
}
