/*
 * Holds one role assignment of a user, built from a token element nested under a user element. It
 * copies the user's id and name alongside the element's role, unit, domain and organ attributes.
 * The token for the current request is read from the thread-local context under the key that
 * ServiceDispatcher stores it with.
 */
package ctd.account;

import ctd.account.user.User;
import ctd.util.context.ContextUtils;

import java.util.Date;

import org.dom4j.Element;

public class UserRoleToken {
	private final int id;
	private final String userId;
	private final String userName;
	private final String roleId;
	private final String manageUnitId;
	private final String domain;
	private final String organId;
	private Date lastLoginTime;

	public UserRoleToken(User user, Element el) {
		// A missing or non-numeric id attribute makes parseInt throw, so every token element needs
		// an integer id; User.getUserRoleToken matches on this value.
		this.id = Integer.parseInt(el.attributeValue("id"));
		this.userId = user.getId();
		this.userName = user.getName();
		this.roleId = el.attributeValue("roleId");
		this.manageUnitId = el.attributeValue("manageUnitId");
		this.domain = el.attributeValue("domain");
		this.organId = el.attributeValue("organId");
	}

	/**
	 * Returns null when no token was put into this thread's context, for example outside a
	 * dispatched service call or after ContextUtils.clear.
	 */
	public static UserRoleToken getCurrent() {
		return ContextUtils.get("$userRoleToken");
	}

	public int getId() {
		return id;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getRoleId() {
		return roleId;
	}

	public String getManageUnitId() {
		return manageUnitId;
	}

	public String getDomain() {
		return domain;
	}

	public String getOrganId() {
		return organId;
	}

	public void setLastLoginTime(Date lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}
}
