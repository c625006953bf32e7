/*
 * Stand-in for the log server's collector (the log server can't be had here):
 * keeps each JSON line logged to it as a record of the schema it is configured with.
 */
package ssdevlog;

import ctd.util.JSONUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

public class LogAppender extends AppenderSkeleton {
	private static final Map<String, List<Map<String, Object>>> records = new ConcurrentHashMap<String, List<Map<String, Object>>>();
	private String schema;

	public void setSchema(String schema) {
		this.schema = schema;
	}

	static List<Map<String, Object>> records(String schema) {
		List<Map<String, Object>> list = records.get(schema);
		if (list == null) {
			records.putIfAbsent(schema, new ArrayList<Map<String, Object>>());
			list = records.get(schema);
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void append(LoggingEvent event) {
		Map<String, Object> record;
		try {
			record = JSONUtils.parse(event.getRenderedMessage(), HashMap.class);
		} catch (IllegalArgumentException e) {
			return;
		}
		List<Map<String, Object>> list = records(schema);
		synchronized (list) {
			record.put("id", list.size() + 1);
			record.put("logTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(event.getTimeStamp())));
			list.add(record);
		}
	}

	@Override
	public void close() {
	}

	@Override
	public boolean requiresLayout() {
		return false;
	}
}
