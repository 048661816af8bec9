/*
 * Checks that request parameters reach controllers HTML-escaped unless the NoHtmlFilter config
 * entry lists the method and path, and that SystemResponseWrapper returns what was printed to its
 * writer.
 */
package bap.pp.filter;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;

import bap.pp.WebTestBase;
import bap.pp.core.config.item.service.ConfigItemService;
import bap.pp.filter.wrapper.response.SystemResponseWrapper;

public class RequestFilterTest extends WebTestBase {

	@Autowired
	private ConfigItemService configItemService;

	@Test
	public void parametersAreEscapedUnlessNoHtmlFilterListsThePath() throws Exception {
		mvc.perform(get("/system/err").param("err", "<b>")).andExpect(model().attribute("err", "&lt;b&gt;"));
		// Keeps the current value so the finally block can restore it; the config is shared by
		// every other test in the context.
		String old = configItemService.getToJson().getJSONObject("NoHtmlFilter").getString("val");
		try {
			// The entry is written as [METHOD] followed by the path, here GET on /system/err.
			configItemService.putToJson("NoHtmlFilter", "[GET]/system/err");
			mvc.perform(get("/system/err").param("err", "<b>")).andExpect(model().attribute("err", "<b>"));
		} finally {
			configItemService.putToJson("NoHtmlFilter", old);
		}
	}

	@Test
	public void responseWrapperKeepsWhatTheWriterWrote() throws Exception {
		SystemResponseWrapper wrapper = new SystemResponseWrapper(new MockHttpServletResponse());
		wrapper.getWriter().print("body");
		// getContent returns the buffered body printed through getWriter.
		assertEquals("body", wrapper.getContent("tomcat"));
	}
}
