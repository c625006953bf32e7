/*
 * Ordered list of schema items parsed from the item elements of a document.
 */
package ctd.schema;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class Schema {
	private final List<SchemaItem> items = new ArrayList<SchemaItem>();

	public Schema(Document doc) {
		for (Element el : doc.getRootElement().elements("item")) {
			items.add(new SchemaItem(el));
		}
	}

	public List<SchemaItem> getItems() {
		return items;
	}

	public SchemaItem getItem(String id) {
		// Linear scan in document order; the first match wins, and the method returns null when
		// none matches.
		for (SchemaItem item : items) {
			if (item.getId().equals(id)) {
				return item;
			}
		}
		return null;
	}
}
