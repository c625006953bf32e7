/*
 * Singleton cache of dictionaries, each loaded on first request from a ".dic" resource and kept
 * until reload removes it.
 */
package ctd.dictionary;

import ctd.controller.exception.ControllerException;
import ctd.util.xml.XMLHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DictionaryController {
	private static final DictionaryController instance = new DictionaryController();
	private final Map<String, Dictionary> store = new ConcurrentHashMap<String, Dictionary>();

	public static DictionaryController instance() {
		return instance;
	}

	public Dictionary get(String id) throws ControllerException {
		Dictionary dic = store.get(id);
		if (dic == null) {
			// Dots in the id become path separators, so "base.sex" loads "base/sex.dic".
			dic = new Dictionary(XMLHelper.load(id.replace('.', '/') + ".dic"));
			store.put(id, dic);
		}
		return dic;
	}

	public void reload(String id) {
		// Only evicts; the fresh copy is parsed lazily on the next get.
		store.remove(id);
	}
}
