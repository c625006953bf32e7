/*
 * Serves one module definition to a logged-on user and logs the access. The JSON request body
 * carries the module id, and the caller's role token is looked up and put into ContextUtils. The
 * found node is returned under code 200, or code 501 when no node matches. Every path ends by
 * writing resData as JSON, gzipped when the client accepts it, and then clearing the context.
 */
package ctd.mvc.controller.support;

import ctd.account.UserRoleToken;
import ctd.app.ApplicationController;
import ctd.app.ApplicationNode;
import ctd.app.support.Module;
import ctd.mvc.controller.util.UserRoleTokenUtils;
import ctd.security.exception.SecurityException;
import ctd.util.JSONUtils;
import ctd.util.ServletUtils;
import ctd.util.context.ContextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

public class SecurityAppModuleDefineLoader extends AppModuleDefineLoader{
	private static final Logger logger = LoggerFactory.getLogger(SecurityAppModuleDefineLoader.class);
	@SuppressWarnings("unchecked")
	@RequestMapping(value = "/app/loadModule", method = RequestMethod.POST)
	public void LoadModuleDefine(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> resData = new HashMap<String, Object>();
		try {
			HashMap<String, Object> reqData = JSONUtils.parse(
					request.getInputStream(), HashMap.class);
			String id = (String) reqData.get("id");
			UserRoleToken token = UserRoleTokenUtils.getUserRoleToken(request);
			if(token == null){
				// Only the status is set here; the empty resData map is still written below.
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			}else{
				// The token is placed under two keys before the module lookup and the log step,
				// and removed again by the clear in finally.
				ContextUtils.put("$userRoleToken", token);
				ContextUtils.put("user", token);
				ApplicationNode m = ApplicationController.lookupModuleNode(id);
				if (m != null) {
					resData.put("code", 200);
					resData.put("body", m);
					// getLogData casts the node to Module, so any other node type throws here and
					// the generic catch replies with code 500.
					logger.info(JSONUtils.toString(this.getLogData(request, m)));
				} else {
					resData.put("code", 501);
					resData.put("msg", "moduleNotFound");
				}
			}
		}catch(SecurityException se) {
			logger.error(se.getMessage());
			// A SecurityException from parsing, token lookup or module lookup is answered with the
			// NOT_LOGON code instead of 500.
			resData.put("code", SecurityException.NOT_LOGON);
			resData.put("msg", "NotLogon");
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			resData.put("code", 500);
			resData.put("msg", e.getMessage());
		}
		try{
		boolean gzip = ServletUtils.isAcceptGzip(request);
		this.jsonOutput(response, resData, gzip);
		}catch(IOException e){
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.error(e.getMessage());
		}finally{
			// Runs even when writing fails, so nothing put into the context above remains after
			// this request.
			ContextUtils.clear();
		}
	}

	private Object getLogData(HttpServletRequest request, ApplicationNode m) {
		Module module = (Module)m;
		String IP = ServletUtils.getIpAddress(request);
		Map<String,Object> data = new HashMap<String,Object>();
		// Reads the current token; this class calls it only after the token was put into the
		// context.
		UserRoleToken role = UserRoleToken.getCurrent();
		data.put("userId", role.getUserId());
		data.put("userName", role.getUserName());
		data.put("roleId", role.getRoleId());
		data.put("manageUnitId", role.getManageUnitId());
		data.put("domain", role.getDomain());
		data.put("ipaddress", IP);
		data.put("macaddress", "");
		data.put("moduleId", module.getFullId());
		data.put("moduleName", module.getName());
		data.put("script", module.getScript());
		// The module's properties are logged as one JSON string, not as a nested object.
		data.put("args", JSONUtils.toString(module.getProperties()));
		return data;
	}
}
