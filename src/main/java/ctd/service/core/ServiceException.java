/*
 * Checked exception that Service implementations may throw; it carries no message or code of its
 * own.
 */
package ctd.service.core;

public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;
}
