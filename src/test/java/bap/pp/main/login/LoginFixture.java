package bap.pp.main.login;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.json.JSONObject;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import bap.pp.WebTestBase;

/** Throwaway staff for the login and guard tests, made and removed through the REST endpoints as the administrator. */
public final class LoginFixture {

	/** Menus that import.sql ships. */
	public static final String STAFF_MENU = "402881f7347e754501347e9d325c0101",
			RESOURCE_MENU = "402881f7347e754501347e9d325c0103";

	/** Creates a staff (password 666666) in the root department and grants it the menus given; returns its id. */
	public static String staff(MockMvc mvc, MockHttpSession admin, String loginName, String... menuIds) throws Exception {
		String body = mvc.perform(post("/rest/system/staff").session(admin).param("loginName", loginName)
				.param("name", loginName).param("departmentId", WebTestBase.ROOT_DEPT)).andExpect(status().isCreated()).andReturn()
				.getResponse().getContentAsString();
		String id = new JSONObject(body).getString("id");
		grant(mvc, admin, id, menuIds);
		return id;
	}

	/** Takes back the staff's menus and soft-deletes it. */
	public static void remove(MockMvc mvc, MockHttpSession admin, String id) throws Exception {
		grant(mvc, admin, id);
		mvc.perform(delete("/rest/system/staff").session(admin).param("ck_ids", id)).andExpect(status().isOk());
	}

	private static void grant(MockMvc mvc, MockHttpSession admin, String id, String... menuIds) throws Exception {
		MockHttpServletRequestBuilder req = post("/rest/system/menu/permission").session(admin).param("ownerId", id)
				.param("ownerType", "0");
		mvc.perform(menuIds.length > 0 ? req.param("menuIds", menuIds) : req).andExpect(status().isOk());
	}
}
