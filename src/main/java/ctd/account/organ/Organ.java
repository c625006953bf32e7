/*
 * Holds the application ids granted to one organ and resolves them through ApplicationController,
 * keeping their order.
 */
package ctd.account.organ;

import ctd.app.Application;
import ctd.app.ApplicationController;
import ctd.controller.exception.ControllerException;

import java.util.ArrayList;
import java.util.List;

public class Organ {
	private final String[] appIds;

	public Organ(String[] appIds) {
		this.appIds = appIds;
	}

	/**
	 * Any unknown id aborts the whole list with ApplicationController's 404 exception instead of
	 * skipping it.
	 */
	public List<Application> findAuthorizedApps() throws ControllerException {
		List<Application> apps = new ArrayList<Application>();
		for (String id : appIds) {
			apps.add(ApplicationController.get(id));
		}
		return apps;
	}
}
