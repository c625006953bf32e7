/*
 * A module of an application, built from a module element. Its full id joins the owning app id and
 * its own id with a dot, and nested property elements become a key-value map.
 */
package ctd.app.support;

import ctd.app.ApplicationNode;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

public class Module extends ApplicationNode {
	private final String fullId;
	private final String script;
	private final Map<String, String> properties = new HashMap<String, String>();

	public Module(String appId, Element el) {
		super(el);
		// For app "sys" and module "users" the full id is "sys.users".
		this.fullId = appId + "." + getId();
		this.script = el.attributeValue("script");
		for (Element p : el.elements("property")) {
			// A repeated key keeps the last value.
			properties.put(p.attributeValue("key"), p.attributeValue("value"));
		}
	}

	public String getFullId() {
		return fullId;
	}

	public String getScript() {
		return script;
	}

	public Map<String, String> getProperties() {
		return properties;
	}
}
