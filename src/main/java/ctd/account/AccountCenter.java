/*
 * Loads every user from the users XML resource on the first lookup and serves later lookups from
 * an in-memory map keyed by the id attribute. Each User is stamped with the resource's
 * modification time, read just before parsing.
 */
package ctd.account;

import ctd.account.user.User;
import ctd.controller.exception.ControllerException;
import ctd.util.xml.XMLHelper;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

public class AccountCenter {
	private static final String USERS = "platform/users.xml";
	private static Map<String, User> users;

	/**
	 * Synchronized with the null check so concurrent first callers build the map once. An unknown
	 * uid raises a 404 ControllerException rather than returning null.
	 */
	public synchronized static User getUser(String uid) throws ControllerException {
		if (users == null) {
			long lastModify = XMLHelper.lastModified(USERS);
			users = new HashMap<String, User>();
			for (Element el : XMLHelper.load(USERS).getRootElement().elements("user")) {
				users.put(el.attributeValue("id"), new User(el, lastModify));
			}
		}
		User user = users.get(uid);
		if (user == null) {
			throw new ControllerException(404, "用户[" + uid + "]不存在");
		}
		return user;
	}
}
