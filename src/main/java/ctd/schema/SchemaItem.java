/*
 * One schema field with an id, an alias and an optional dictionary id; coded fields translate
 * stored values into display text.
 */
package ctd.schema;

import ctd.controller.exception.ControllerException;
import ctd.dictionary.DictionaryController;
import ctd.util.S;

import org.dom4j.Element;

public class SchemaItem {
	private final String id;
	private final String alias;
	private final String dic;

	public SchemaItem(Element el) {
		this.id = el.attributeValue("id");
		this.alias = el.attributeValue("alias");
		this.dic = el.attributeValue("dic");
	}

	public String getId() {
		return id;
	}

	public String getAlias() {
		return alias;
	}

	public boolean isCodedValue() {
		return dic != null;
	}

	public String toDisplayValue(Object v) throws ControllerException {
		// The value is stringified first, with null becoming "", then looked up in the dictionary.
		// For example, 1 with items {"1":"Male"} returns "Male", and unknown keys give null.
		return DictionaryController.instance().get(dic).getText(S.obj2String(v));
	}
}
