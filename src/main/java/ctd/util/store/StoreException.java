/*
 * Checked wrapper for any store failure that keeps the original exception as its cause.
 */
package ctd.util.store;

public class StoreException extends Exception {
	private static final long serialVersionUID = 1L;

	public StoreException(Throwable cause) {
		super(cause);
	}
}
