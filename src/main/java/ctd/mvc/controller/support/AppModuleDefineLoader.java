/*
 * Spring controller whose shown behaviour is writing a value as JSON to the response, optionally
 * gzip-compressed, through ServletUtils.
 */
package ctd.mvc.controller.support;

import ctd.util.ServletUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;

@Controller
public class AppModuleDefineLoader {
	public void jsonOutput(HttpServletResponse response, Object data, boolean gzip) throws IOException {
		ServletUtils.jsonOutput(response, data, gzip);
	}
}
