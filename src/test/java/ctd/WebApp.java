/*
 * A JUnit rule that serves src/main/webapp from an embedded Jetty on a free port, with
 * target/classes on the webapp's extra classpath. Browser objects post JSON to it, keeping the
 * cookie, status and Last-Modified of the last call. after() stops the server and copies the
 * policy dictionary from src/main/resources over the one in target/classes, so a policy changed by
 * setPolicy starts from the source copy next time.
 */
package ctd;

import ctd.util.JSONUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.rules.ExternalResource;

/**
 * src/main/webapp in an embedded Jetty, with classes of its own (a node)
 */
public class WebApp extends ExternalResource {
	private static final String POLICY = "platform/audit/dic/accessSecurity.dic";
	/**
	 * Port 0 binds a free port; before() reads the real port after start.
	 */
	private final Server server = new Server(0);
	private String url;

	@Override
	public void before() throws Exception {
		WebAppContext ctx = new WebAppContext("src/main/webapp", "/");
		ctx.setExtraClasspath("target/classes");
		// Loads ssdevlog classes from the test's classloader, so the test's own logger and every
		// node share one LogAppender and its static records.
		ctx.addSystemClass("ssdevlog.");
		server.setHandler(ctx);
		server.start();
		url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@Override
	public void after() {
		try {
			server.stop();
			Files.copy(Paths.get("src/main/resources", POLICY), Paths.get("target/classes", POLICY), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** a client with a session cookie of its own; ' in json stands for " */
	public class Browser {
		String cookie;
		int status;
		String lastModified;

		@SuppressWarnings("unchecked")
		Map<String, Object> call(String path, String json, String... headers) throws IOException {
			HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
			// Headers come as name, value pairs; an odd count throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < headers.length; i += 2) {
				c.setRequestProperty(headers[i], headers[i + 1]);
			}
			if (cookie != null) {
				c.setRequestProperty("Cookie", cookie);
			}
			// setDoOutput turns the request into a POST; a null json sends a GET.
			if (json != null) {
				c.setDoOutput(true);
				c.getOutputStream().write(json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
			}
			status = c.getResponseCode();
			lastModified = c.getHeaderField("Last-Modified");
			if (c.getHeaderField("Set-Cookie") != null) {
				// Keeps only the name=value part and replaces the previous cookie.
				cookie = c.getHeaderField("Set-Cookie").split(";")[0];
			}
			// A non-200 status gives an empty map, so codes such as 501 that the tests read come
			// from the body of a 200 reply.
			return status == 200 ? JSONUtils.parse(c.getInputStream(), HashMap.class) : new HashMap<String, Object>();
		}

		Map<String, Object> logon(String uid, String pwd) throws IOException {
			// uid and pwd are pasted into the JSON unescaped, so they must not contain quotes.
			return call("/logon/myRoles", "{'uid':'" + uid + "','pwd':'" + pwd + "'}");
		}

		/** logs on and loads the apps of token urt: online, and allowed to call services */
		Map<String, Object> enter(String uid, int urt) throws IOException {
			// Always uses password "123" and ignores the logon result; myApps with urt and deep=1
			// then loads that token's apps.
			logon(uid, "123");
			return call("/logon/myApps?urt=" + urt + "&deep=1", null);
		}

		Map<String, Object> service(String json) throws IOException {
			// substring(1) drops the leading '{' and puts serviceId first, so json must start with
			// '{'.
			return call("/service", "{'serviceId':'platform.log4jService'," + json.substring(1));
		}

		Map<String, Object> setPolicy(int count, int maxUsers) throws IOException {
			// Every value is sent as a string; logonTime 10 and forbidTime 30 are fixed.
			return service("{'op':'modifySecurity','body':{'count':'" + count + "','logonTime':'10','forbidTime':'30','maxUsers':'" + maxUsers + "'}}");
		}
	}
}
