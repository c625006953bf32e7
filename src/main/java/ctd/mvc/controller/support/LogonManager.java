/*
 * Spring controller for the logon endpoints. logout ends the session, publicKey hands out the RSA
 * public key for encrypting credentials in the browser, and addLogonInfo puts the current thread's
 * role token into a response body. The expiry and encryption settings are injected through
 * setters.
 */
package ctd.mvc.controller.support;

import ctd.account.UserRoleToken;
import ctd.util.ServletUtils;
import ctd.util.codec.RSAUtils;

import java.io.IOException;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class LogonManager {
	private long defaultExpires;
	private boolean encryptEnable;

	public void jsonOutput(HttpServletResponse response, Object data, boolean gzip) throws IOException {
		ServletUtils.jsonOutput(response, data, gzip);
	}

	public long getDefaultExpires() {
		return defaultExpires;
	}

	public void setDefaultExpires(long defaultExpires) {
		this.defaultExpires = defaultExpires;
	}

	public void setEncryptEnable(boolean encryptEnable) {
		this.encryptEnable = encryptEnable;
	}

	public void addLogonInfo(Map<String, Object> body) {
		// Puts null when no token is in this thread's context.
		body.put("token", UserRoleToken.getCurrent());
	}

	@RequestMapping(value = "/logon/logout")
	public void logout(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Passing false avoids creating a session just to invalidate it; the JSON reply is code
		// 200 either way.
		HttpSession session = request.getSession(false);
		if (session != null) {
			session.invalidate();
		}
		Map<String, Object> resData = new HashMap<String, Object>();
		resData.put("code", 200);
		jsonOutput(response, resData, false);
	}

	@RequestMapping(value = "/logon/publicKey", method = RequestMethod.GET)
	public void publicKey(HttpServletResponse response) throws IOException {
		Map<String, Object> resData = new HashMap<String, Object>();
		resData.put("code", 200);
		// With encryption off, the reply carries only code 200. With it on, the modulus and
		// exponent go out as hex strings so the client can build the key whose ciphertext
		// RSAUtils.decryptStringByJs decrypts.
		if (encryptEnable) {
			RSAPublicKey key = RSAUtils.getPublicKey();
			resData.put("modulus", key.getModulus().toString(16));
			resData.put("exponent", key.getPublicExponent().toString(16));
		}
		jsonOutput(response, resData, false);
	}
}
