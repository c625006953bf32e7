/*
 * Maps each item element's key attribute to its text attribute, so lookups return the display text
 * for a code, or null for an unknown key.
 */
package ctd.dictionary;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

public class Dictionary {
	private final Map<String, String> items = new HashMap<String, String>();

	public Dictionary(Document doc) {
		for (Element el : doc.getRootElement().elements("item")) {
			items.put(el.attributeValue("key"), el.attributeValue("text"));
		}
	}

	public String getText(String key) {
		return items.get(key);
	}
}
