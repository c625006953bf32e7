/*
 * Runs a two-step logon. POST /logon/myRoles checks the account and password and, on success,
 * returns the user's role tokens and binds the uid to the HTTP session. GET /logon/myApps then
 * takes the chosen role, reads the uid from that session and returns the apps the role's organ may
 * use. The roles step must come first, because the apps step answers 403 without a session uid.
 * Failure counting and logon records go through AccessLogController, and the online marker through
 * AccessSecurityStore.
 */
package ctd.mvc.controller.support;

import ctd.account.AccountCenter;
import ctd.account.UserRoleToken;
import ctd.account.access.AccessLogController;
import ctd.account.access.AccessSecurityStore;
import ctd.account.organ.Organ;
import ctd.account.organ.OrganController;
import ctd.account.user.User;
import ctd.app.Application;
import ctd.controller.exception.ControllerException;
import ctd.mvc.controller.util.SecuritySessionListener;
import ctd.util.JSONUtils;
import ctd.util.MD5StringUtil;
import ctd.util.ServletUtils;
import ctd.util.codec.RSAUtils;
import ctd.util.context.ContextUtils;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

public class SecurityLogonManager extends LogonManager {
	private static final Logger logger = LoggerFactory
			.getLogger(SecurityLogonManager.class);
	private static final String PASSWORD_NOT_RIGHT = "PasswordNotRight";
	private static final String STATUS_NOT_RIGHT = "StatusNotRight";
	/**
	 * When true, the client sends the password RSA-encrypted and it is decrypted before hashing.
	 */
	private boolean encryptEnable = false;
	
	@RequestMapping(value = "/logon/myRoles", method = RequestMethod.POST)
	public void loadUserRoles(HttpServletRequest request, HttpServletResponse response) {
		HashMap<String, Object> resData = new HashMap<String, Object>();
		try {
			HashMap<String, Object> reqData = JSONUtils.parse(
					request.getInputStream(), HashMap.class);
			String uid = (String) reqData.get("uid");
			String pwd = (String) reqData.get("pwd");
			
			// Checks run in a fixed order and the first hit answers code 502: already online, then
			// too many failures, then too many concurrent users.
			if(AccessSecurityStore.instance().isOnline(uid)){
				resData.put("code", 502);
				resData.put("msg", "一个账号同一时间只能一个用户使用");
				boolean gzip = ServletUtils.isAcceptGzip(request);
				this.jsonOutput(response, resData, gzip);
				return;
			}

			if (AccessLogController.AccessForbidden(uid)) {
				resData.put("code", 502);
				resData.put("msg",
						"密码输入错误次数过多，" + AccessLogController.getForbidTime()
								+ "分钟内无法登陆");
				boolean gzip = ServletUtils.isAcceptGzip(request);
				this.jsonOutput(response, resData, gzip);
				return;
			}
			// Must follow AccessForbidden, whose init call loads the current slot's maxUsers; the
			// user count is the size of SecuritySessionListener's user map.
			if (AccessLogController.isMaxUsers(SecuritySessionListener
					.getUsers().size())) {
				resData.put("code", 502);
				resData.put("msg", "超过当前时间段最大在线人数");
				boolean gzip = ServletUtils.isAcceptGzip(request);
				this.jsonOutput(response, resData, gzip);
				return;
			}
			User user = AccountCenter.getUser(uid);
			if (this.encryptEnable) {
				pwd = RSAUtils.decryptStringByJs(pwd);
			}
			// Passwords are compared as MD5 digests of the plain text.
			pwd = MD5StringUtil.MD5Encode(pwd);

			if (!user.validatePassword(pwd)) {
				resData.put("code", 501);
				resData.put("msg", PASSWORD_NOT_RIGHT);
				// Only a wrong password counts as a failure; a forbidden account (code 404) does
				// not.
				logger.info(JSONUtils.toString(AccessLogController.setErrorLog(
						user,  ServletUtils.getIpAddress(request))));
			} else {
				if(user.isForbidden()){
					resData.put("code", 404);
					resData.put("msg", STATUS_NOT_RIGHT);
				}else{
					HashMap<String, Object> body = new HashMap<String, Object>();
					body.put("tokens", user.getUserRoleTokens());
					body.put("userPhoto", user.getPhoto());
					resData.put("code", 200);
					resData.put("body", body);

					// 设置在线用户session
					HttpSession httpSession = request.getSession(false);
					// A session is fetched or created when there is none or it belongs to another
					// uid, and its id is then changed so the id held before logon is not reused.
					if (httpSession == null
							|| !uid.equals(httpSession.getAttribute("uid"))) {
						httpSession = request.getSession();
						request.changeSessionId();
					}
					// The IP saved here is the one myApps later writes into the online marker.
					httpSession.setAttribute("$ClientIpAddress",  ServletUtils.getIpAddress(request));
					httpSession.setAttribute("uid", uid);
				}
			}
		} catch (ControllerException e) {
			// Lookup errors keep their own code; any other exception becomes 500.
			resData.put("code", e.getCode());
			resData.put("msg", e.getMessage());
			logger.error(e.getMessage(), e);
		} catch (Exception e) {
			resData.put("code", 500);
			resData.put("msg", e.getMessage());
			logger.error(e.getMessage(), e);
		}
		boolean gzip = ServletUtils.isAcceptGzip(request);
		try {
			this.jsonOutput(response, resData, gzip);
		} catch (IOException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.error(e.getMessage(), e);
		}
	}
	
	@RequestMapping(value = "/logon/myApps", method = RequestMethod.GET, params = { "urt", "deep" })
	public void loadAppDefines(
			@RequestParam("urt") Integer urt,
			@RequestParam("deep") int deep,HttpServletRequest request,
			HttpServletResponse response) {
		HttpSession httpSession = request.getSession(false);
		if (httpSession == null) {
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		String uid = (String) httpSession
				.getAttribute("uid");
		if (uid == null) {
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		try {
			User user = AccountCenter.getUser(uid);
			// urt selects one of the user's role tokens; an unknown value answers 404.
			UserRoleToken token = user.getUserRoleToken(urt);
			if (token == null) {
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			// The chosen role is kept in the session for later requests.
			httpSession.setAttribute("token", urt);
			token.setLastLoginTime(new Date());
			long lastModi = user.getlastModify();
			ContextUtils.put("$userRoleToken", token);
			ContextUtils.put("$requestAppNodeDeep", deep);
			ContextUtils.put("user", token);
			ContextUtils.put("$httpRequest", request);

			Organ organ = OrganController.instance().get(token.getOrganId());
			List<Application> apps = organ.findAuthorizedApps();

			// The reply's modification time is the newest of the user and the authorized apps, so
			// 1000, 1500 and 1200 give 1500.
			for (Application app : apps) {
				lastModi = Math.max(lastModi, app.getlastModify());
			}
			// The body, the online marker and the success log are produced only when this check
			// returns true; otherwise nothing more is written here.
			if (ServletUtils.checkAndSetExpiresHeaders(request, response,
					lastModi, this.getDefaultExpires())) {
				response.setContentType("application/json");
				response.setCharacterEncoding("utf-8");
				HashMap<String, Object> resData = new HashMap<String, Object>();
				HashMap<String, Object> body = new HashMap<String, Object>();
				body.put("apps", apps);
				this.addLogonInfo(body);
				// Marks the user online, so later myRoles calls for this uid answer 502.
				AccessSecurityStore.instance().online(uid, (String)httpSession.getAttribute("$ClientIpAddress"));
				resData.put("code", 200);
				resData.put("body", body);
				// setSuccessLog also deletes the user's failure record.
				logger.info(JSONUtils.toString(AccessLogController.setSuccessLog(user,urt,ServletUtils.getIpAddress(request))));
				boolean gzip = ServletUtils.isAcceptGzip(request);
				this.jsonOutput(response, resData, gzip);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally {
			// Clears the context entries put above, also after errors and the early return inside
			// the try.
			ContextUtils.clear();
		}
	}

	public boolean isEncryptEnable() {
		return this.encryptEnable;
	}

	@Override
	public void setEncryptEnable(boolean encryptEnable) {
		this.encryptEnable = encryptEnable;
		// The flag is kept here and also passed on to the superclass.
		super.setEncryptEnable(encryptEnable);
	}
}
