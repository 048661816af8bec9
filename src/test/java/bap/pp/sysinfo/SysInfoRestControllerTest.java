/*
 * Exercises the /rest/sysInfo endpoints through MockMvc, using the mvc field and the admin()
 * session inherited from WebTestBase. One test saves the fields, reads them back, deletes them and
 * rereads, so its requests must run in that order. The others check the on-line list and refusal
 * without a session.
 */
package bap.pp.sysinfo;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import bap.pp.WebTestBase;

public class SysInfoRestControllerTest extends WebTestBase {

	@Test
	public void saveReadAndRestore() throws Exception {
		MockHttpSession admin = admin();
		// The name has non-ASCII characters, so the read-back below also checks that they come
		// through the request parameters and the JSON unchanged.
		mvc.perform(post("/rest/sysInfo").session(admin).param("name", "保管箱").param("company", "Acme")
				.param("description", "Manuscripts")).andExpect(status().isOk());
		mvc.perform(get("/rest/sysInfo").session(admin)).andExpect(status().isOk())
				.andExpect(jsonPath("$.name").value("保管箱"))
				.andExpect(jsonPath("$.description").value("Manuscripts"))
				.andExpect(jsonPath("$.company").value("Acme"));
		// After the delete, the GET must still answer 200, and its body must be exactly {}.
		mvc.perform(delete("/rest/sysInfo").session(admin)).andExpect(status().isOk());
		mvc.perform(get("/rest/sysInfo").session(admin)).andExpect(status().isOk()).andExpect(content().string("{}"));
	}

	@Test
	public void onLineListsTheLoggedInSession() throws Exception {
		MockHttpSession admin = admin();
		// containsString passes whatever else $.data holds besides "administrator".
		mvc.perform(get("/rest/sysInfo/onLine").session(admin)).andExpect(status().isOk())
				.andExpect(jsonPath("$.data").value(org.hamcrest.CoreMatchers.containsString("administrator")));
	}

	@Test
	public void anonymousIsRefused() throws Exception {
		// No session is attached, and any 4xx status passes.
		mvc.perform(get("/rest/sysInfo")).andExpect(status().is4xxClientError());
	}
}
