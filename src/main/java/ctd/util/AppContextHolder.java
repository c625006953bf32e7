/*
 * Spring-aware holder that exposes the application context, app name and ZooKeeper address through
 * static members, so code outside Spring can fetch beans and the shared store. Its setters are
 * instance methods that write static fields, so the Spring-created instance populates them for
 * everyone.
 */
package ctd.util;

import ctd.util.store.ActiveStore;
import ctd.util.store.StoreException;
import ctd.util.store.ZooKeeperStore;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class AppContextHolder implements ApplicationContextAware {
	private static ApplicationContext context;
	private static String name;
	private static String zkAddress;
	private static ActiveStore activeStore;

	@Override
	public void setApplicationContext(ApplicationContext ctx) {
		// getBean requires this to have run first.
		context = ctx;
	}

	public static Object getBean(String beanName) {
		return context.getBean(beanName);
	}

	public void setName(String appName) {
		name = appName;
	}

	public static String getName() {
		return name;
	}

	public void setZkAddress(String address) {
		zkAddress = address;
	}

	public static boolean isZkOpen() {
		return StringUtils.isNotBlank(zkAddress);
	}

	public synchronized static ActiveStore getActiveStore() throws StoreException {
		// Created on first use and then reused; with no address configured it stays null.
		if (activeStore == null && isZkOpen()) {
			activeStore = new ZooKeeperStore(zkAddress);
		}
		return activeStore;
	}
}
