/*
 * Each test gets a fresh app from the rule. The tests cover logon replies, lock-out after three
 * failures, one session per account, switching user within one session, and the online-user cap.
 */
package ctd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

public class LogonTest {
	@Rule
	public final WebApp app = new WebApp();

	@SuppressWarnings("unchecked")
	@Test
	public void logon() throws Exception {
		Map<String, Object> res = app.new Browser().logon("admin", "123");
		assertEquals(200, res.get("code"));
		Map<String, Object> body = (Map<String, Object>) res.get("body");
		assertEquals("admin.png", body.get("userPhoto"));
		// Admin's logon body lists two tokens.
		assertEquals(2, ((List<?>) body.get("tokens")).size());
		assertEquals("PasswordNotRight", app.new Browser().logon("doctor", "1234").get("msg"));
		// An unknown user gives 404; the guest account is refused with StatusNotRight.
		assertEquals(404, app.new Browser().logon("nobody", "123").get("code"));
		assertEquals("StatusNotRight", app.new Browser().logon("guest", "123").get("msg"));
	}

	@Test
	public void lockOut() throws Exception {
		WebApp.Browser b = app.new Browser();
		for (int i = 0; i < 3; i++) {
			assertEquals(501, b.logon("nurse", "bad").get("code"));
		}
		// After three failures the right password is refused with 502 and the lock-out message.
		Map<String, Object> res = b.logon("nurse", "123");
		assertEquals(502, res.get("code"));
		assertEquals("密码输入错误次数过多，30分钟内无法登陆", res.get("msg"));
	}

	@Test
	public void oneSessionPerAccount() throws Exception {
		WebApp.Browser first = app.new Browser();
		assertEquals(200, first.logon("doctor", "123").get("code"));
		// While the first session holds the account, a second browser is refused with 502; logging
		// out frees the account.
		assertEquals(502, app.new Browser().logon("doctor", "123").get("code"));
		first.call("/logon/logout", null);
		assertEquals(200, app.new Browser().logon("doctor", "123").get("code"));
	}

	@Test
	public void switchUser() throws Exception {
		WebApp.Browser b = app.new Browser();
		b.logon("admin", "123");
		String cookie = b.cookie;
		// Logging on again in the same browser switches to a new cookie and releases admin, so
		// admin can log on elsewhere but doctor cannot.
		assertEquals(200, b.logon("doctor", "123").get("code"));
		assertNotEquals(cookie, b.cookie);
		assertEquals(502, app.new Browser().logon("doctor", "123").get("code"));
		assertEquals(200, app.new Browser().logon("admin", "123").get("code"));
	}

	@Test
	public void maxUsers() throws Exception {
		WebApp.Browser admin = app.new Browser();
		admin.enter("admin", 1);
		admin.setPolicy(3, 1);
		// Admin already fills the single slot, so doctor is refused; raising the cap to 2 admits
		// doctor.
		assertEquals("超过当前时间段最大在线人数", app.new Browser().logon("doctor", "123").get("msg"));
		admin.setPolicy(3, 2);
		assertEquals(200, app.new Browser().logon("doctor", "123").get("code"));
	}
}
