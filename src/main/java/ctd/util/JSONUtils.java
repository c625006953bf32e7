/*
 * Wraps one shared Jackson ObjectMapper for parsing and writing JSON; Jackson's ObjectMapper is
 * thread-safe once configured.
 */
package ctd.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JSONUtils {
	private static final ObjectMapper mapper = new ObjectMapper();

	public static <T> T parse(InputStream in, Class<T> type) throws IOException {
		return mapper.readValue(in, type);
	}

	/**
	 * The String variants turn Jackson's checked IOException into IllegalArgumentException, while
	 * the stream variants let it propagate.
	 */
	public static <T> T parse(String s, Class<T> type) {
		try {
			return mapper.readValue(s, type);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static String toString(Object o) {
		try {
			return mapper.writeValueAsString(o);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static void write(OutputStream out, Object o) throws IOException {
		mapper.writeValue(out, o);
	}
}
