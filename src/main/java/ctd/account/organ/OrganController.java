/*
 * Singleton that parses the organs XML resource on the first lookup into a map from organ id to
 * Organ, then serves later lookups from memory.
 */
package ctd.account.organ;

import ctd.controller.exception.ControllerException;
import ctd.util.xml.XMLHelper;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

public class OrganController {
	private static final OrganController instance = new OrganController();
	private Map<String, Organ> organs;

	public static OrganController instance() {
		return instance;
	}

	public synchronized Organ get(String id) throws ControllerException {
		if (organs == null) {
			organs = new HashMap<String, Organ>();
			for (Element el : XMLHelper.load("platform/organs.xml").getRootElement().elements("organ")) {
				// The apps attribute is split on commas, so "a,b" grants apps a and b; an organ
				// element without apps makes split throw on the null value.
				organs.put(el.attributeValue("id"), new Organ(el.attributeValue("apps").split(",")));
			}
		}
		Organ organ = organs.get(id);
		if (organ == null) {
			throw new ControllerException(404, "机构[" + id + "]不存在");
		}
		return organ;
	}
}
