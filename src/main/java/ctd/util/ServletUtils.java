/*
 * Servlet helpers for gzip negotiation, client IP lookup, conditional-GET headers and JSON output.
 */
package ctd.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class ServletUtils {
	public static boolean isAcceptGzip(HttpServletRequest request) {
		return StringUtils.contains(request.getHeader("Accept-Encoding"), "gzip");
	}

	public static String getIpAddress(HttpServletRequest request) {
		String ip = request.getHeader("X-Forwarded-For");
		// Takes the first comma-separated entry of X-Forwarded-For, trimmed; with no such header
		// the socket's remote address is used.
		return StringUtils.isBlank(ip) ? request.getRemoteAddr() : ip.split(",")[0].trim();
	}

	public static boolean checkAndSetExpiresHeaders(HttpServletRequest request, HttpServletResponse response, long lastModified, long expires) {
		// Returns -1 when the header is absent, which is below any real timestamp.
		long since = request.getDateHeader("If-Modified-Since");
		// HTTP dates have whole-second precision, so lastModified is truncated to seconds:
		// 12345678 ms becomes 12345000, and a header of 12345000 then yields 304.
		if (since >= lastModified / 1000 * 1000) {
			response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			return false;
		}
		response.setDateHeader("Last-Modified", lastModified);
		// expires is in seconds, so 3600 sets Expires one hour ahead.
		response.setDateHeader("Expires", System.currentTimeMillis() + expires * 1000);
		return true;
	}

	public static void jsonOutput(HttpServletResponse response, Object data, boolean gzip) throws IOException {
		response.setContentType("application/json;charset=UTF-8");
		OutputStream out = response.getOutputStream();
		if (gzip) {
			response.setHeader("Content-Encoding", "gzip");
			// By default Jackson closes the target stream after writing, which also finishes the
			// gzip trailer.
			out = new GZIPOutputStream(out);
		}
		JSONUtils.write(out, data);
	}
}
