/*
 * Reads and writes dom4j documents; load and lastModified resolve classpath resources and turn
 * every failure into a 404 ControllerException.
 */
package ctd.util.xml;

import ctd.controller.exception.ControllerException;
import ctd.resource.ResourceCenter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class XMLHelper {
	public static Document getDocument(InputStream in) throws DocumentException {
		return new SAXReader().read(in);
	}

	public static void putDocument(File file, Document doc) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			new XMLWriter(out, OutputFormat.createPrettyPrint()).write(doc);
		}
	}

	/**
	 * 读取classpath下的xml资源，找不到时抛出ControllerException(404)
	 */
	public static Document load(String path) throws ControllerException {
		// The required flag makes a missing resource throw FileNotFoundException, an IOException
		// that the catch below handles.
		try (InputStream in = ResourceCenter.load("classpath:", path, true).getInputStream()) {
			return getDocument(in);
		} catch (IOException | DocumentException e) {
			// Parse errors and missing files both report "not found", so a malformed file looks
			// the same as an absent one.
			throw new ControllerException(404, path + " not found");
		}
	}

	/**
	 * classpath下资源的最后修改时间
	 */
	public static long lastModified(String path) throws ControllerException {
		try {
			// Milliseconds since the epoch; the user and application loaders stamp this value on
			// the objects they build.
			return ResourceCenter.load("classpath:", path, true).lastModified();
		} catch (IOException e) {
			throw new ControllerException(404, path + " not found");
		}
	}
}
