package ctd.util.context;

/**
 * Keeps one Context per thread, created lazily on first access.
 */
public class ContextUtils {
	private static final ThreadLocal<Context> contexts = new ThreadLocal<Context>() {
		@Override
		protected Context initialValue() {
			return new Context();
		}
	};

	public static void put(String key, Object value) {
		contexts.get().put(key, value);
	}

	@SuppressWarnings("unchecked")
	public static <T> T get(String key) {
		return (T) contexts.get().get(key);
	}

	/**
	 * Removes the thread's map entirely, so the next access starts with a new empty Context.
	 */
	public static void clear() {
		contexts.remove();
	}
}
