/*
 * Exercises the audit log queries end to end. Browser sessions log on, log off, fail a logon and
 * load a module, and then admin queries the audit schemas through the log4j service. The checks
 * cover counts, order, paging, the module summary, the online list and error codes. Other tests
 * check that a lowered lock-out count takes effect, and that authority records written straight to
 * the "platform.audit.authority" logger come back with reworded content.
 */
package ctd;

import static org.junit.Assert.assertEquals;

import ctd.util.JSONUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
public class AuditTest {
	/**
	 * An unclosed JSON prefix: each call appends a schema name and the rest of the request, e.g.
	 * QUERY + "None'}" closes the object.
	 */
	private static final String QUERY = "{'op':'query','schema':'platform.audit.schemas.";
	@Rule
	public final WebApp app = new WebApp();

	/**
	 * The service response keeps its records under "body"; this unchecked cast is why the class
	 * suppresses "unchecked".
	 */
	private static List<Map<String, Object>> rows(Map<String, Object> res) {
		return (List<Map<String, Object>>) res.get("body");
	}

	@Test
	public void query() throws Exception {
		// Doctor leaves three records: a logon, a logout, and then a wrong-password logon from a
		// new browser.
		WebApp.Browser doctor = app.new Browser();
		doctor.enter("doctor", 3);
		doctor.call("/logon/logout", null);
		app.new Browser().logon("doctor", "bad");
		WebApp.Browser b = app.new Browser();
		b.enter("admin", 1);
		b.call("/app/loadModule", "{'id':'sys.users'}");
		// With "id desc" the newest record comes first, so the failed logon is row 0 and the
		// logout is row 1.
		Map<String, Object> res = b.service(QUERY + "UserSSdevLogger','cnd':['userId=doctor'],'sortInfo':'id desc'}");
		assertEquals(3L, ((Number) res.get("totalCount")).longValue());
		assertEquals("密码错误", rows(res).get(0).get("status_text"));
		Map<String, Object> logout = rows(res).get(1);
		assertEquals("注销", logout.get("status_text"));
		// The row carries display text for role and unit, not their ids.
		assertEquals("医生", logout.get("roleId"));
		assertEquals("门诊部", logout.get("manageUnitId"));
		// Page 2 of size 1 skips one of the three records and returns the next.
		assertEquals(1, rows(b.service(QUERY + "UserSSdevLogger','pageSize':1,'pageNo':2}")).size());
		Map<String, Object> module = rows(b.service(QUERY + "ModuleSSdevLogger','summary':true}")).get(0);
		assertEquals("sys.users", module.get("moduleId"));
		assertEquals(1, module.get("count"));
		// Doctor's latest record is the failed logon, so only admin, whose latest record is a
		// logon, is online.
		List<Map<String, Object>> online = rows(b.service(QUERY + "UserSSdevLogger','isOnline':true}"));
		assertEquals(1, online.size());
		assertEquals("admin", online.get(0).get("userId"));
		// A request without an op gives 401, an unknown schema gives 503, and a browser that has
		// not logged on gives 403.
		assertEquals(401, b.service("{'schema':'x'}").get("code"));
		assertEquals(503, b.service(QUERY + "None'}").get("code"));
		assertEquals(403, app.new Browser().service(QUERY + "UserSSdevLogger'}").get("code"));
	}

	@Test
	public void modifySecurity() throws Exception {
		WebApp.Browser b = app.new Browser();
		b.enter("admin", 1);
		// Lowers the lock-out to two failures, so the right password on the third try is refused
		// with 502.
		assertEquals(200, b.setPolicy(2, 0).get("code"));
		b.logon("nurse", "bad");
		b.logon("nurse", "bad");
		assertEquals(502, b.logon("nurse", "123").get("code"));
	}

	/**
	 * Builds one log line whose content is itself JSON held as a string.
	 */
	private static String record(String status, String content) {
		Map<String, Object> r = new HashMap<String, Object>();
		r.put("status", status);
		r.put("content", content.replace('\'', '"'));
		return JSONUtils.toString(r);
	}

	@Test
	public void authorityContentIsReworded() throws Exception {
		org.slf4j.Logger log = LoggerFactory.getLogger("platform.audit.authority");
		log.info(record("3", "{'newApps':'[sys]','deleteApps':'[]'}"));
		log.info(record("1", "{'roleId':'doctor','organId':'org2','oldValues':{'roleId':'platform@nurse','organId':'org2'}}"));
		log.info(record("0", "{'domain':'platform'}"));
		WebApp.Browser b = app.new Browser();
		b.enter("admin", 1);
		// Sorting by id returns the records in logging order. The content keys come back as
		// labels, e.g. oldValues roleId "platform@nurse" and roleId "doctor" give "nurse 改为
		// doctor", with the prefix dropped and the unchanged organId left out.
		List<Map<String, Object>> rows = rows(b.service(QUERY + "AuthoritySSdevLogger','sortInfo':'id'}"));
		assertEquals("\"新增\":\"[sys]\"", rows.get(0).get("content"));
		assertEquals("\"角色\":\"nurse 改为 doctor\"", rows.get(1).get("content"));
		assertEquals("\"域\":\"platform\"", rows.get(2).get("content"));
	}
}
