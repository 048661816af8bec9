package bap.pp.core.staff;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.json.JSONObject;
import org.junit.Before;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import bap.pp.WebTestBase;

/** Data of the staff, department and role tests, made through the REST endpoints as the administrator. */
public abstract class StaffAreaData extends WebTestBase {

	/** The administrator, as import.sql makes it. */
	protected static final String ADMIN = "402881f7347e754501347e9d325c0003";
	/** Unique per run; every name made here ends with it. */
	protected static final String U = Long.toString(System.currentTimeMillis(), 36);
	/** ROOT_DEPT > a > b; s1 (password pw1) and s3 in a, s2 (pw2) in b; a grants a menu. Made once per run; tests only read them. */
	protected static String a, b, s1, s2, s3;

	protected MockHttpSession admin;

	@Before
	public void makeData() throws Exception {
		admin = admin();
		if (a == null) {
			a = dept("A", ROOT_DEPT);
			b = dept("B", a);
			s1 = staff("s1", a, "pw1");
			s2 = staff("s2", b, "pw2");
			s3 = staff("s3", a, null);
			// a menu, so that the staff of a and b may log in
			as(admin, post("/rest/menu/permission").param("ownerId", a).param("ownerType", "2")
					.param("menuIds", "402881f7347e754501347e9d325c0100")).andExpect(status().isOk());
		}
	}

	protected String dept(String name, String parentId) throws Exception {
		return id(post("/rest/system/department").param("name", name + U).param("parentId", parentId));
	}

	/** A staff whose name and login name are {@code name + U}; a null password takes the default one. */
	protected String staff(String name, String deptId, String password) throws Exception {
		MockHttpServletRequestBuilder req = post("/rest/system/staff").param("name", name + U)
				.param("loginName", name + U).param("departmentId", deptId);
		return id(password == null ? req : req.param("password", password));
	}

	/** Posts as the administrator, expects 201 Created and answers the new id. */
	protected String id(MockHttpServletRequestBuilder req) throws Exception {
		return new JSONObject(body(as(admin, req).andExpect(status().isCreated()).andReturn())).getString("id");
	}

	protected ResultActions as(MockHttpSession session, MockHttpServletRequestBuilder req) throws Exception {
		return mvc.perform(req.session(session));
	}
}
