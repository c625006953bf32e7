/*
 * Loads all applications from the apps XML resource once, keyed by id, and as a side effect fills
 * a second map of every module keyed by its full id. Both lookups call init first, so whichever is
 * called first triggers the parse.
 */
package ctd.app;

import ctd.app.support.Module;
import ctd.controller.exception.ControllerException;
import ctd.util.xml.XMLHelper;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

public class ApplicationController {
	private static final String APPS = "platform/apps.xml";
	private static Map<String, Application> apps;
	private static final Map<String, Module> modules = new HashMap<String, Module>();

	/**
	 * Synchronized with the null check so that concurrent first calls parse the file once.
	 */
	private synchronized static void init() throws ControllerException {
		if (apps != null) {
			return;
		}
		long lastModify = XMLHelper.lastModified(APPS);
		apps = new HashMap<String, Application>();
		for (Element el : XMLHelper.load(APPS).getRootElement().elements("app")) {
			Application app = new Application(el, lastModify, modules);
			apps.put(app.getId(), app);
		}
	}

	public static Application get(String id) throws ControllerException {
		init();
		Application app = apps.get(id);
		if (app == null) {
			throw new ControllerException(404, "应用[" + id + "]不存在");
		}
		return app;
	}

	public static ApplicationNode lookupModuleNode(String id) throws ControllerException {
		init();
		// Returns null rather than throwing for an unknown module id, unlike get.
		return modules.get(id);
	}
}
