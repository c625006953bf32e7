/*
 * Exercises the logon and app endpoints through a WebApp rule and its Browser. It covers access
 * without logon, unknown token ids, module visibility by tree depth, conditional requests and
 * module loading.
 */
package ctd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

@SuppressWarnings("unchecked")
public class AppsTest {
	/**
	 * As a JUnit rule, a fresh WebApp is set up and torn down around each test.
	 */
	@Rule
	public final WebApp app = new WebApp();

	private static List<Map<String, Object>> apps(Map<String, Object> res) {
		return (List<Map<String, Object>>) ((Map<String, Object>) res.get("body")).get("apps");
	}

	@Test
	public void myApps() throws Exception {
		WebApp.Browser b = app.new Browser();
		// Before logon the endpoint answers 403.
		b.call("/logon/myApps?urt=1&deep=2", null);
		assertEquals(403, b.status);
		b.logon("admin", "123");
		// Token 9 does not belong to admin, so the answer is 404.
		b.call("/logon/myApps?urt=9&deep=2", null);
		assertEquals(404, b.status);
		List<Map<String, Object>> apps = apps(b.call("/logon/myApps?urt=2&deep=2", null));
		assertEquals(1, apps.size());
		assertEquals("audit", apps.get(0).get("id"));
		// Depth 2 includes modules, and audit has two of them.
		assertEquals(2, ((List<?>) apps.get(0).get("modules")).size());
		apps = apps(b.call("/logon/myApps?urt=1&deep=1", null));
		assertEquals(2, apps.size());
		// Depth 1 leaves modules out of the JSON, matching Application.getModules returning null.
		assertFalse(apps.get(0).containsKey("modules"));
		// Sending the Browser's lastModified value back as If-Modified-Since yields 304.
		b.call("/logon/myApps?urt=1&deep=1", null, "If-Modified-Since", b.lastModified);
		assertEquals(304, b.status);
	}

	@Test
	public void loadModule() throws Exception {
		WebApp.Browser b = app.new Browser();
		// Before a token is entered, the reply message is NotLogon.
		assertEquals("NotLogon", b.call("/app/loadModule", "{'id':'sys.users'}").get("msg"));
		b.enter("admin", 1);
		Map<String, Object> module = (Map<String, Object>) b.call("/app/loadModule", "{'id':'sys.users'}").get("body");
		// The module's script attribute and property map come through in the body.
		assertEquals("sys.UserList", module.get("script"));
		assertTrue(((Map<String, Object>) module.get("properties")).containsKey("pageSize"));
		// An unknown module id gives the message moduleNotFound.
		assertEquals("moduleNotFound", b.call("/app/loadModule", "{'id':'sys.none'}").get("msg"));
	}
}
