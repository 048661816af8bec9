/*
 * Checks the staff page controller under /system/staff/. Each view must forward to a JSP that
 * exists under src/main/webapp and carry its model attributes. The Excel export, requested as s1,
 * must hold the expected login names.
 */
package bap.pp.core.staff;

import static org.hamcrest.CoreMatchers.hasItems;
import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

public class StaffControllerTest extends StaffAreaData {

	private static final String V = "/system/staff/";

	/** Each view answers its JSP, which exists, with the model it fills. */
	@Test
	public void viewsOpenTheirJspWithTheirModel() throws Exception {
		String[] views = { "list", "detail/" + s1, "update/" + s1, "updateSelf", "updatePwd", "sort", "add" };
		for (String v : views) {
			MvcResult r = as(admin, get(V + v)).andExpect(status().isOk()).andReturn();
			String jsp = r.getResponse().getForwardedUrl();
			// Any path parameter is cut off, so detail/<id> must forward to detail.jsp.
			assertEquals("/WEB-INF/views/system/staff/" + v.replaceAll("/.*", "") + ".jsp", jsp);
			// The relative path resolves against the working directory, so the test must run from
			// the project root.
			assertTrue(jsp, new File("src/main/webapp" + jsp).isFile());
		}
		as(admin, get(V + "list")).andExpect(model().attribute("rm", "system/staff"))
				.andExpect(model().attributeExists("requestAttributeHtml"));
		as(admin, get(V + "update/" + s1)).andExpect(model().attributeExists("sexList", "dutyList"));
		// Logged in as the administrator, updateSelf puts the administrator's own id in the model.
		as(admin, get(V + "updateSelf")).andExpect(model().attribute("id", ADMIN))
				.andExpect(model().attributeExists("sexList"));
		as(admin, get(V + "add")).andExpect(model().attributeExists("sexList", "dutyList", "defaultPw"));
	}

	/** The export holds the staff under the exporter's department, or only the checked ones. */
	@Test
	public void exportExcelHoldsTheRows() throws Exception {
		MockHttpSession s = login("s1" + U, "pw1");
		// s2 sits in b, below s1's department a, yet it is exported, so the rows cover the whole
		// subtree.
		List<String> all = export(s, post(V + "export_excel"));
		assertEquals("登录名", all.get(0));
		assertThat(all, hasItems("s1" + U, "s2" + U, "s3" + U));
		// With ck_ids, only that staff is exported: the header and s2, nothing else.
		assertThat(export(s, post(V + "export_excel").param("ck_ids", s2)), is(java.util.Arrays.asList("登录名", "s2" + U)));
	}

	/** The login names (second column) of the sheet the request answers, header first. */
	private List<String> export(MockHttpSession s, MockHttpServletRequestBuilder req) throws Exception {
		MvcResult r = as(s, req).andExpect(status().isOk()).andReturn();
		assertTrue(r.getResponse().getHeader("Content-Disposition").endsWith(".xls"));
		List<String> names = new ArrayList<String>();
		try (HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(r.getResponse().getContentAsByteArray()))) {
			// Every row, header included, contributes its second cell; the header row reads 登录名.
			for (Row row : book.getSheetAt(0)) {
				names.add(row.getCell(1).getStringCellValue());
			}
		}
		return names;
	}
}
