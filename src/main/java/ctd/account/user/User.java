/*
 * Builds an immutable user from a user element, with one UserRoleToken per nested token element;
 * each token reads this user's id and name. The password attribute is kept private and is only
 * compared, and a status of "1" marks the user as forbidden.
 */
package ctd.account.user;

import ctd.account.UserRoleToken;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class User {
	private final String id;
	private final String name;
	private final String password;
	private final boolean forbidden;
	private final String photo;
	private final long lastModify;
	private final List<UserRoleToken> tokens = new ArrayList<UserRoleToken>();

	public User(Element el, long lastModify) {
		this.id = el.attributeValue("id");
		this.name = el.attributeValue("name");
		this.password = el.attributeValue("password");
		// Any status other than exactly "1", including a missing attribute, leaves the user
		// allowed.
		this.forbidden = "1".equals(el.attributeValue("status"));
		this.photo = el.attributeValue("photo");
		this.lastModify = lastModify;
		for (Element t : el.elements("token")) {
			tokens.add(new UserRoleToken(this, t));
		}
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean validatePassword(String md5) {
		// Compares the caller's digest string exactly, so case matters; MD5StringUtil yields
		// lowercase hex.
		return password.equals(md5);
	}

	public boolean isForbidden() {
		return forbidden;
	}

	public String getPhoto() {
		return photo;
	}

	public List<UserRoleToken> getUserRoleTokens() {
		return tokens;
	}

	/**
	 * Linear search by token id that returns null when no token has that id, for example urt 9 for
	 * a user holding tokens 1 and 2.
	 */
	public UserRoleToken getUserRoleToken(int urt) {
		for (UserRoleToken t : tokens) {
			if (t.getId() == urt) {
				return t;
			}
		}
		return null;
	}

	public long getlastModify() {
		return lastModify;
	}
}
