/*
 * Singleton cache of schemas, each parsed on first request from a ".sc" resource and kept for the
 * life of the process.
 */
package ctd.schema;

import ctd.controller.exception.ControllerException;
import ctd.util.xml.XMLHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SchemaController {
	private static final SchemaController instance = new SchemaController();
	private final Map<String, Schema> store = new ConcurrentHashMap<String, Schema>();

	public static SchemaController instance() {
		return instance;
	}

	public Schema get(String id) throws ControllerException {
		Schema sc = store.get(id);
		if (sc == null) {
			// "a.b" maps to "a/b.sc"; a missing resource raises XMLHelper's 404, and nothing is
			// cached.
			sc = new Schema(XMLHelper.load(id.replace('.', '/') + ".sc"));
			store.put(id, sc);
		}
		return sc;
	}
}
