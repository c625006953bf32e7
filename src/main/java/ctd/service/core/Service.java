/*
 * Contract for beans run by ServiceDispatcher: read req, fill res, and optionally set res's code.
 */
package ctd.service.core;

import ctd.util.context.Context;

import java.util.Map;

public interface Service {
	void execute(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException;
}
