/*
 * Plain string-keyed map used as the per-thread request context and passed to services.
 */
package ctd.util.context;

import java.util.HashMap;

public class Context extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
