/*
 * Tracks logged-in users in a static map from the "uid" session attribute to the session's
 * "$ClientIpAddress" value. Binding a non-empty uid adds an entry. Removing it or destroying the
 * session drops the entry and marks the uid offline in AccessSecurityStore, and destruction also
 * logs a logout record with uid, token and IP. A replaced uid is handled as removal of the old
 * value, then an add of the current one.
 */
package ctd.mvc.controller.util;

import ctd.account.access.AccessLogController;
import ctd.account.access.AccessSecurityStore;
import ctd.util.JSONUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecuritySessionListener implements HttpSessionListener,
		HttpSessionAttributeListener {
	private static final Logger logger = LoggerFactory
			.getLogger(SecuritySessionListener.class);

	// 记录在线用户： userId- ip
	private static Map<String, Object> users = new ConcurrentHashMap<String, Object>();

	/**
	 * Returns the shared map itself, so callers see live updates and any change they make affects
	 * every session.
	 */
	public static Map<String, Object> getUsers() {
		return users;
	}

	@Override
	public void sessionCreated(HttpSessionEvent ev) {
		logger.debug("session create:" + ev.getSession().getId());
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent hse) {
		HttpSession s = hse.getSession();
		String uid = (String) s.getAttribute("uid");
		if (StringUtils.isEmpty(uid)) {
			return;
		}
		users.remove(uid);
		AccessSecurityStore.instance().offline(uid);

		// 构造日志信息
		Integer urt = (Integer) s.getAttribute("token");
		String ip = (String) s.getAttribute("$ClientIpAddress");
		logger.info(JSONUtils.toString(AccessLogController.setLogoutLog(uid,
				urt, ip)));
	}

	@Override
	public void attributeAdded(HttpSessionBindingEvent hsbe) {
		if (!hsbe.getName().equals("uid"))
			return;

		String uid = (String) hsbe.getValue();
		if (StringUtils.isEmpty(uid))
			return;

		HttpSession s = hsbe.getSession();
		Object ip = s.getAttribute("$ClientIpAddress");
		// ConcurrentHashMap rejects null values, so a session without a recorded IP is not listed
		// as online.
		if (ip != null) {
			users.put(uid, ip);
		}
	}

	@Override
	public void attributeRemoved(HttpSessionBindingEvent hsbe) {
		if (!hsbe.getName().equals("uid"))
			return;

		String uid = (String) hsbe.getValue();
		if (StringUtils.isEmpty(uid))
			return;

		users.remove(uid);
		AccessSecurityStore.instance().offline(uid);
	}

	@Override
	public void attributeReplaced(HttpSessionBindingEvent hsbe) {
		// In a replace event getValue() holds the old value, so this drops the previous uid; the
		// new event then carries the value now stored in the session.
		attributeRemoved(hsbe);
		HttpSession s = hsbe.getSession();
		attributeAdded(new HttpSessionBindingEvent(s, hsbe.getName(), s.getAttribute(hsbe.getName())));
	}
}
