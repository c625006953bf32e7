/*
 * String helpers that delegate to Commons Lang, plus obj2String, which maps null to "" and
 * anything else to its toString, so 5 becomes "5".
 */
package ctd.util;

import org.apache.commons.lang.StringUtils;

public class S {
	public static String substringAfterLast(String str, String separator) {
		return StringUtils.substringAfterLast(str, separator);
	}

	public static String substringAfter(String str, String separator) {
		return StringUtils.substringAfter(str, separator);
	}

	public static String obj2String(Object o) {
		return o == null ? "" : o.toString();
	}

	public static boolean isEmpty(String str) {
		return StringUtils.isEmpty(str);
	}
}
