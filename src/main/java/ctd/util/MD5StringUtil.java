/*
 * Returns the lowercase hex MD5 digest of a string's UTF-8 bytes, always 32 characters.
 */
package ctd.util;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

public class MD5StringUtil {
	public static String MD5Encode(String s) {
		return DigestUtils.md5DigestAsHex(s.getBytes(StandardCharsets.UTF_8));
	}
}
