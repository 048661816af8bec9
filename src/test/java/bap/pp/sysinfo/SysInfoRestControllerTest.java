package bap.pp.sysinfo;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.Test;

import bap.pp.WebTestBase;

public class SysInfoRestControllerTest extends WebTestBase {

	@Test
	public void saveReadAndRestore() throws Exception {
		mvc.perform(post("/rest/sysInfo").param("name", "保管箱").param("company", "Acme"))
				.andExpect(status().isOk());
		mvc.perform(get("/rest/sysInfo")).andExpect(status().isOk())
				.andExpect(jsonPath("$.name").value("保管箱"))
				.andExpect(jsonPath("$.company").value("Acme"));
		mvc.perform(delete("/rest/sysInfo")).andExpect(status().isOk());
		mvc.perform(get("/rest/sysInfo")).andExpect(status().isOk()).andExpect(content().string("{}"));
	}
}
