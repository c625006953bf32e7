/*
 * Checked exception for requests without a logged-on user; its message embeds the code, as in
 * "NotLogon:403".
 */
package ctd.security.exception;

public class SecurityException extends Exception {
	private static final long serialVersionUID = 1L;
	public static final int NOT_LOGON = 403;

	public SecurityException(int code) {
		super("NotLogon:" + code);
	}
}
