/*
 * Stand-in for the log server's query beans (the log server can't be had here):
 * ssdevlog.loggerProcessor (mode ""), ssdevlog.serviceOnline ("online") and
 * ssdevlog.serviceModSummary ("summary") query the records LogAppender keeps.
 */
package ssdevlog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LogProcessor {
	private String mode = "";

	public void setMode(String mode) {
		this.mode = mode;
	}

	/** the records of schema where every cnd "field=value" holds */
	private List<Map<String, Object>> select(String schema, List<String> cnd) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> all = LogAppender.records(schema);
		synchronized (all) {
			for (Map<String, Object> r : all) {
				boolean match = true;
				for (String c : cnd == null ? Collections.<String>emptyList() : cnd) {
					String[] kv = c.split("=", 2);
					match &= kv[1].equals(String.valueOf(r.get(kv[0].trim())));
				}
				if (match) {
					list.add(new HashMap<String, Object>(r));
				}
			}
		}
		return list;
	}

	/** the logon records of users whose latest record is a logon */
	private List<Map<String, Object>> online(String schema, List<String> cnd) {
		Map<Object, Map<String, Object>> latest = new LinkedHashMap<Object, Map<String, Object>>();
		for (Map<String, Object> r : select(schema, cnd)) {
			latest.remove(r.get("userId"));
			latest.put(r.get("userId"), r);
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(latest.values());
		list.removeIf(r -> !"0".equals(r.get("status")));
		return list;
	}

	/** one row per module with its use count */
	private List<Map<String, Object>> summary(String schema, List<String> cnd) {
		Map<Object, Map<String, Object>> rows = new LinkedHashMap<Object, Map<String, Object>>();
		for (Map<String, Object> r : select(schema, cnd)) {
			Map<String, Object> row = rows.computeIfAbsent(r.get("moduleId"), id -> new HashMap<String, Object>());
			row.put("moduleId", r.get("moduleId"));
			row.put("moduleName", r.get("moduleName"));
			row.merge("count", 1, (a, b) -> (Integer) a + 1);
		}
		return new ArrayList<Map<String, Object>>(rows.values());
	}

	public Object queryCount(String schema, List<String> cnd) {
		if ("online".equals(mode)) {
			List<Object> ids = new ArrayList<Object>();
			online(schema, cnd).forEach(r -> ids.add(r.get("id")));
			return ids;
		}
		return Long.valueOf(("summary".equals(mode) ? summary(schema, cnd) : select(schema, cnd)).size());
	}

	public List<Map<String, Object>> query(String schema, Map<String, String> fields, List<String> cnd, int pageSize, int pageNo, String sortInfo) {
		List<Map<String, Object>> rows = select(schema, cnd);
		rows.forEach(r -> r.keySet().retainAll(fields.values()));
		return page(rows, pageSize, pageNo, sortInfo);
	}

	public List<Map<String, Object>> query(String schema, Map<String, String> fields, List<String> cnd, int pageSize, int pageNo, String sortInfo, List<Integer> ids) {
		List<Map<String, Object>> rows = online(schema, cnd);
		rows.removeIf(r -> !ids.contains(r.get("id")));
		return page(rows, pageSize, pageNo, sortInfo);
	}

	public List<Map<String, Object>> query(String schema, List<String> cnd, int pageSize, int pageNo, String sortInfo) {
		return page(summary(schema, cnd), pageSize, pageNo, sortInfo);
	}

	/** sorted by sortInfo ("field" or "field desc"), page pageNo of pageSize rows */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private List<Map<String, Object>> page(List<Map<String, Object>> rows, int pageSize, int pageNo, String sortInfo) {
		if (sortInfo != null && !sortInfo.trim().isEmpty()) {
			String[] s = sortInfo.trim().split("\\s+");
			Comparator<Map<String, Object>> c = Comparator.comparing(r -> (Comparable) r.get(s[0]), Comparator.nullsFirst(Comparator.naturalOrder()));
			rows.sort(s.length > 1 && "desc".equalsIgnoreCase(s[1]) ? c.reversed() : c);
		}
		int from = Math.min(rows.size(), (pageNo - 1) * pageSize);
		return rows.subList(from, Math.min(rows.size(), from + pageSize));
	}
}
