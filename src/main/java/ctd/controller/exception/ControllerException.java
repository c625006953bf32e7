/*
 * Checked exception carrying a numeric status code, such as 404 for missing resources, together
 * with its message.
 */
package ctd.controller.exception;

public class ControllerException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int code;

	public ControllerException(int code, String msg) {
		super(msg);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
