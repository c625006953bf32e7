/*
 * Base node holding the id and name attributes read from an XML element; applications and modules
 * both extend it.
 */
package ctd.app;

import org.dom4j.Element;

public class ApplicationNode {
	private final String id;
	private final String name;

	public ApplicationNode(Element el) {
		this.id = el.attributeValue("id");
		this.name = el.attributeValue("name");
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
