/*
 * Application node built from an app element that also constructs one Module per nested module
 * element. Each module is registered in the shared index under its app-qualified id. Modules are
 * exposed only when the request's app tree depth allows it.
 */
package ctd.app;

import ctd.app.support.Module;
import ctd.util.context.ContextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

import com.fasterxml.jackson.annotation.JsonInclude;

public class Application extends ApplicationNode {
	private final long lastModify;
	private final List<Module> modules = new ArrayList<Module>();

	public Application(Element el, long lastModify, Map<String, Module> index) {
		super(el);
		this.lastModify = lastModify;
		for (Element m : el.elements("module")) {
			Module module = new Module(getId(), m);
			modules.add(module);
			// The index is ApplicationController's module map, so this registration is what lets
			// lookupModuleNode find "app.module" ids.
			index.put(module.getFullId(), module);
		}
	}

	public long getlastModify() {
		return lastModify;
	}

	/**
	 * 请求的应用树深度大于1时才带出模块
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public List<Module> getModules() {
		Integer deep = ContextUtils.get("$requestAppNodeDeep");
		// A depth of 2 or no depth in context returns the list; a depth of 1 returns null, and the
		// JSON then omits the field.
		return deep == null || deep > 1 ? modules : null;
	}
}
