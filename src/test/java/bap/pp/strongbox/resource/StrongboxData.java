package bap.pp.strongbox.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.File;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import bap.pp.WebTestBase;

/**
 * Data made through the endpoints, once per test class: a menu tree (top with child1, child2), three type-1
 * resources (res1 on a real mapping, res2 and res3 on paths no mapping serves), a department under the root one,
 * a staff in it and a role holding the staff (these three only when withPeople()). Menus and resources (with their grants) are deleted afterwards and
 * the staff soft-deleted; the role and the department stay (their deletes refuse while they hold members).
 */
public abstract class StrongboxData extends WebTestBase {

	/** Unique mark of this class's data */
	protected static String U;
	protected static final String SERVED = "/rest/resource/permission/ownerSrcTree/{staffId}/{resourceId}";
	protected static MockHttpSession adm;
	protected static String top, child1, child2, res1, res2, res3, dept, staff, role;
	private static MockMvc m;

	@Before
	public void data() throws Exception {
		m = mvc;
		if (top != null)
			return;
		adm = admin();
		U = "pt" + Long.toString(System.nanoTime(), 36);
		top = add("name", U + "-top", "type", "0");
		child1 = add("name", U + "-c1", "type", "0", "pid", top);
		child2 = add("name", U + "-c2", "type", "0", "pid", top);
		res1 = add("name", U + "-r1", "type", "1", "path", SERVED, "requestType", "GET");
		res2 = add("name", U + "-r2", "type", "1", "path", "/rest/" + U + "/2", "requestType", "GET");
		res3 = add("name", U + "-r3", "type", "1", "path", "/rest/" + U + "/3", "requestType", "GET");
		if (!withPeople())
			return;
		dept = id(call(post("/rest/system/department"), 201, "name", U + "-dept", "parentId", ROOT_DEPT));
		staff = id(call(post("/rest/system/staff"), 201, "name", U + "-staff", "loginName", U, "password", "pw" + U,
				"departmentId", dept));
		role = id(call(post("/rest/system/role"), 201, "name", U + "-role", "departmentId", dept, "staffIds", staff));
	}

	@AfterClass
	public static void dropData() throws Exception {
		if (top == null)
			return;
		for (String id : new String[] { res1, res2, res3, child1, child2, top })
			m.perform(delete("/rest/menu/" + id).session(adm));
		if (staff != null)
			m.perform(delete("/rest/system/staff").param("ck_ids", staff).session(adm));
		top = staff = null;
	}

	/** Whether the class needs the department, staff and role too. */
	protected boolean withPeople() {
		return false;
	}

	/** A menu or resource made through POST /rest/menu; returns its id. */
	protected String add(String... kv) throws Exception {
		return id(call(post("/rest/menu"), 200, kv));
	}

	protected static String id(String json) {
		return new JSONObject(json).getString("id");
	}

	/** Performs the request as the administrator with the given parameters, checks the status, returns the body. */
	protected String call(MockHttpServletRequestBuilder rb, int status, String... kv) throws Exception {
		return as(adm, rb, status, kv);
	}

	/** Each view route answers 200 and forwards to a JSP that exists. */
	protected void views(String... paths) throws Exception {
		for (String p : paths) {
			MockHttpServletResponse r = mvc.perform(get(p).session(adm)).andReturn().getResponse();
			assertEquals(p, 200, r.getStatus());
			assertTrue(p + " -> " + r.getForwardedUrl(), new File("src/main/webapp/" + r.getForwardedUrl()).isFile());
		}
	}

	protected static void lacks(String body, String... parts) {
		for (String p : parts)
			assertTrue(p + " in " + body, !body.contains(p));
	}
}
