/*
 * Resolves resources through Spring's default loader from a prefix plus a path, such as
 * "classpath:" and "platform/apps.xml".
 */
package ctd.resource;

import java.io.FileNotFoundException;

import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;

public class ResourceCenter {
	private static final DefaultResourceLoader loader = new DefaultResourceLoader();

	public static Resource load(String prefix, String path, boolean required) throws FileNotFoundException {
		Resource r = loader.getResource(prefix + path);
		// Optional resources are returned even when absent, so callers must check exists
		// themselves.
		if (required && !r.exists()) {
			throw new FileNotFoundException(prefix + path);
		}
		return r;
	}

	/**
	 * 程序classpath根目录下的文件路径
	 */
	public static String getAbstractClassPath(String path) {
		// Uses this class's code source location, so the result differs between running from a
		// directory and running from a jar.
		return ResourceCenter.class.getProtectionDomain().getCodeSource().getLocation().getPath() + path;
	}
}
