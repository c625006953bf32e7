/*
 * Handles POSTed JSON service calls. The body is parsed into a map, the caller's role token is
 * resolved from the session and placed in the thread context, then the Spring bean named by
 * serviceId runs with the request and a response map. Every outcome except a missing token is
 * written back as JSON, gzipped when the client accepts it.
 */
package ctd.mvc.controller.support;

import ctd.account.UserRoleToken;
import ctd.mvc.controller.util.UserRoleTokenUtils;
import ctd.security.exception.SecurityException;
import ctd.service.core.Service;
import ctd.util.AppContextHolder;
import ctd.util.JSONUtils;
import ctd.util.ServletUtils;
import ctd.util.context.Context;
import ctd.util.context.ContextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * 调用Spring配置中名为serviceId的服务
 */
@Controller
public class ServiceDispatcher {
	private static final Logger logger = LoggerFactory.getLogger(ServiceDispatcher.class);

	@SuppressWarnings("unchecked")
	@RequestMapping(value = "/service", method = RequestMethod.POST)
	public void dispatch(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Map<String, Object> res = new HashMap<String, Object>();
		try {
			Map<String, Object> req = JSONUtils.parse(request.getInputStream(), HashMap.class);
			UserRoleToken token = UserRoleTokenUtils.getUserRoleToken(request);
			// A session with a uid but no token, or a token id the user lacks, yields a 404 with
			// no body; the finally block still clears the context.
			if (token == null) {
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			// Stored so that service code on this thread can read it through
			// UserRoleToken.getCurrent.
			ContextUtils.put("$userRoleToken", token);
			Service service = (Service) AppContextHolder.getBean((String) req.get("serviceId"));
			service.execute(req, res, new Context());
			// Services may set their own code; otherwise success is reported as 200.
			if (!res.containsKey("code")) {
				res.put("code", 200);
			}
		} catch (SecurityException se) {
			// Raised when the session has no uid; the reply gets code 403 and msg NotLogon.
			res.put("code", SecurityException.NOT_LOGON);
			res.put("msg", "NotLogon");
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			res.put("code", 500);
			res.put("msg", e.getMessage());
		} finally {
			// Clearing the thread-local context keeps a pooled request thread from carrying this
			// caller's token into its next request.
			ContextUtils.clear();
		}
		ServletUtils.jsonOutput(response, res, ServletUtils.isAcceptGzip(request));
	}
}
