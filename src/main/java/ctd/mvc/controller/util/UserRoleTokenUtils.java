/*
 * Resolves the role token for a request from the session's uid and token attributes.
 */
package ctd.mvc.controller.util;

import ctd.account.AccountCenter;
import ctd.account.UserRoleToken;
import ctd.controller.exception.ControllerException;
import ctd.security.exception.SecurityException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class UserRoleTokenUtils {
	public static UserRoleToken getUserRoleToken(HttpServletRequest request) throws SecurityException, ControllerException {
		HttpSession session = request.getSession(false);
		String uid = session == null ? null : (String) session.getAttribute("uid");
		// No session or no uid means the caller is not logged on, and a 403 SecurityException is
		// thrown.
		if (uid == null) {
			throw new SecurityException(SecurityException.NOT_LOGON);
		}
		Integer urt = (Integer) session.getAttribute("token");
		// A missing token attribute gives null. Otherwise the user is looked up, with a 404 if
		// unknown, and the token is found by id, or null if absent.
		return urt == null ? null : AccountCenter.getUser(uid).getUserRoleToken(urt);
	}
}
