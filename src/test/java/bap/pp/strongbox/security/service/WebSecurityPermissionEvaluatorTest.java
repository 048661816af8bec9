/*
 * Covers the web security checks on session requests: a foreign Origin on changing requests,
 * anonymous access, the menu and type-1 resource permissions of a staff, and one session per
 * staff. Page refusals forward to the error page with code 1011, which refused asserts. The
 * permission test makes its own staff through LoginFixture and its own resources, and removes both
 * in finally even when an assertion fails.
 */
package bap.pp.strongbox.security.service;

import static bap.pp.main.login.LoginFixture.RESOURCE_MENU;
import static bap.pp.main.login.LoginFixture.STAFF_MENU;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.json.JSONObject;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.ResultActions;

import bap.pp.WebTestBase;
import bap.pp.main.login.LoginFixture;

public class WebSecurityPermissionEvaluatorTest extends WebTestBase {

	private static void refused(ResultActions result) throws Exception {
		result.andExpect(status().isForbidden()).andExpect(forwardedUrl("/system/err?err=1011"));
	}

	/** A type-1 resource on the GET path; returns its id. */
	private String typeOne(MockHttpSession admin, String name, String path) throws Exception {
		return new JSONObject(mvc.perform(post("/rest/menu").session(admin).param("name", name).param("path", path)
				.param("type", "1").param("requestType", "GET")).andExpect(status().isOk()).andReturn().getResponse()
				.getContentAsString()).getString("id");
	}

	@Test
	public void changesFromAnotherSitesPageAreRefused() throws Exception {
		MockHttpSession admin = admin();
		// A POST whose Origin names another site is 403, and on /system/login that refusal
		// forwards to error 1011. A matching Origin and Host, or no Origin at all, passes.
		mvc.perform(post("/rest/menu/lazyTree").session(admin).header("Origin", "http://other.example"))
				.andExpect(status().isForbidden());
		refused(mvc.perform(post("/system/login").session(admin).header("Origin", "http://other.example")));
		mvc.perform(post("/rest/menu/lazyTree").session(admin).header("Origin", "http://localhost")
				.header("Host", "localhost")).andExpect(status().isOk());
		mvc.perform(post("/rest/menu/lazyTree").session(admin)).andExpect(status().isOk());
	}

	@Test
	public void anonymousIsSentToLoginButNoFilterUrlsPass() throws Exception {
		// An anonymous page request is redirected to login. The error page and an unknown static
		// file bypass that rule and give 200 and 404.
		mvc.perform(get("/system/staff/list")).andExpect(redirectedUrl("http://localhost/system/login"));
		mvc.perform(get("/system/err")).andExpect(status().isOk());
		mvc.perform(get("/none/such.css")).andExpect(status().isNotFound());
	}

	@Test
	public void menuAndResourcePermissionsAndSessionLimitGuardTheUrls() throws Exception {
		MockHttpSession admin = admin();
		String user = "lt_guard" + System.nanoTime(), path = "/system/" + user;
		// The staff holds STAFF_MENU only, so the staff list opens while the resource list is
		// refused.
		String staffId = LoginFixture.staff(mvc, admin, user, STAFF_MENU);
		String resourceId = typeOne(admin, user, path), twinId = null;
		try {
			MockHttpSession staff = login(user, "666666");
			mvc.perform(get("/system/staff/list").session(staff)).andExpect(status().isOk());
			refused(mvc.perform(get("/system/resource/list").session(staff)));
			// a type-1 resource nobody holds guards nothing; once someone holds it, others are refused
			mvc.perform(get(path).session(staff)).andExpect(status().isNotFound());
			// The grant goes to a fixed owner id, not to the test staff. The path now has a
			// holder, so the test staff is refused.
			mvc.perform(post("/rest/resource/permission").session(admin).param("ownerId", "402881f7347e754501347e9d325c0003")
					.param("ownerType", "0").param("resourceIds", resourceId)).andExpect(status().isOk());
			refused(mvc.perform(get(path).session(staff)));
			// a second resource on the path that nobody holds does not lift the refusal
			twinId = typeOne(admin, user, path);
			refused(mvc.perform(get(path).session(staff)));
			// The administrator passes the guard and gets 404, since no controller serves this
			// path.
			mvc.perform(get(path).session(admin)).andExpect(status().isNotFound());
			mvc.perform(get("/system/resource/list").session(admin)).andExpect(status().isOk());
			// one session a staff (OnlyLogin true): a second login ends the first
			login(user, "666666");
			// After the second login, the first session is redirected to error 1002.
			mvc.perform(get("/system/staff/list").session(staff)).andExpect(redirectedUrl("/system/err?err=1002"));
		} finally {
			// Both resource ids are deleted in one call, and the staff is removed next, whether or
			// not the test passed.
			mvc.perform(delete("/rest/resource").session(admin).param("ids", resourceId, twinId)).andExpect(status().isOk());
			LoginFixture.remove(mvc, admin, staffId);
		}
	}
}
