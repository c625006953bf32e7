/*
 * Invokes a named method on a Spring bean by reflection.
 */
package ctd.net.rpc;

import ctd.util.AppContextHolder;

import java.lang.reflect.Method;

public class Client {
	/**
	 * 按名称调用bean的方法（方法名及参数个数相同者）
	 */
	@SuppressWarnings("unchecked")
	public static <T> T rpcInvoke(String beanName, String method, Object[] args) throws Exception {
		Object bean = AppContextHolder.getBean(beanName);
		for (Method m : bean.getClass().getMethods()) {
			// Matches only the name and argument count, so among overloads with equal counts the
			// first in getMethods order wins, and reflection leaves that order unspecified.
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				return (T) m.invoke(bean, args);
			}
		}
		throw new NoSuchMethodException(beanName + "." + method);
	}
}
