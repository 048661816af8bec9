package bap.pp.filter;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import bap.pp.WebTestBase;
import bap.pp.core.config.item.service.ConfigItemService;

public class RequestFilterTest extends WebTestBase {

	@Autowired
	private ConfigItemService configItemService;

	@Test
	public void parametersAreEscapedUnlessNoHtmlFilterListsThePath() throws Exception {
		mvc.perform(get("/system/err").param("err", "<b>")).andExpect(model().attribute("err", "&lt;b&gt;"));
		String old = configItemService.getToJson().getJSONObject("NoHtmlFilter").getString("val");
		try {
			configItemService.putToJson("NoHtmlFilter", "[GET]/system/err");
			mvc.perform(get("/system/err").param("err", "<b>")).andExpect(model().attribute("err", "<b>"));
		} finally {
			configItemService.putToJson("NoHtmlFilter", old);
		}
	}
}
