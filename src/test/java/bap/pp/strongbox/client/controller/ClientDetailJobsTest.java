/*
 * Tests OAuth2 client management through the client JSP views and the REST resource under REST:
 * create, read, page and update, secret change, lockout after wrong secrets, and token revocation
 * on delete. Clients come from client(...), which takes extra field pairs such as wrongNum. The
 * inherited call(...) checks the expected status, and granted and refused request tokens and
 * assert the outcome.
 */
package bap.pp.strongbox.client.controller;

import static bap.pp.strongbox.client.domain.AuthenticationType.LOCKEDEXCEPTION;
import static bap.pp.strongbox.client.domain.AuthenticationType.PASSWORDEXCEPTION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import bap.pp.strongbox.security.oauth2.OAuthData;

/** OAuth2 clients: ClientDetailController views and /rest/system/clientdetail. */
public class ClientDetailJobsTest extends OAuthData {

	/**
	 * Base path of the client REST resource.
	 */
	private static final String REST = "/rest/system/clientdetail";

	@Test
	public void views() throws Exception {
		// Each view is fetched with the admin session and must forward to a JSP that exists under
		// src/main/webapp; the id "x" is enough because only the forward is checked.
		for (String p : new String[] { "list", "detail/x", "update/x", "add" }) {
			MockHttpServletResponse r = send(get("/system/clientdetail/" + p).session(adm));
			assertEquals(p, 200, r.getStatus());
			assertTrue(p, new File("src/main/webapp" + r.getForwardedUrl()).isFile());
		}
	}

	@Test
	public void createReadPageUpdate() throws Exception {
		String id = client("c", "company", "co" + U);
		JSONObject c = new JSONObject(call(get(REST + "/" + id), 200));
		assertEquals(U + "c", c.getString("clientName"));
		// The secret is never returned, and the client always carries a non-empty resourceId.
		assertTrue(c.toString(), !c.has("clientSecret") && c.getString("resourceId").length() > 0);
		// The search condition is a JSON array of property/value pairs; filtering by this client's
		// name must match exactly one row.
		JSONObject page = new JSONObject(call(get(REST), 200, "searchCondition",
				"[{\"searchPro\":\"clientName\",\"searchVal\":\"" + U + "c\"}]"));
		assertEquals(1, page.getInt("total"));
		has(call(put(REST + "/" + id), 200, "id", id, "clientName", U + "c", "company", "new" + U), "new" + U);
		has(call(get(REST + "/" + id), 200), "new" + U);
		// Creating another client with an existing clientName fails with 500.
		call(post(REST), 500, "clientName", U + "c", "clientSecret", "x");
		// Updating with an id that does not exist fails with 500.
		call(put(REST + "/" + id), 500, "id", "no" + U, "clientName", U + "c2");
	}

	@Test
	public void changeSecret() throws Exception {
		client("p");
		// A wrong previous secret is refused. After the change only the new secret obtains tokens,
		// and the old one fails with PASSWORDEXCEPTION.
		call(put(REST + "/updatePwd/" + U + "p"), 500, "preClientSecret", "bad", "clientSecret", "n" + U);
		has(call(put(REST + "/updatePwd/" + U + "p"), 200, "preClientSecret", "s" + U, "clientSecret", "n" + U),
				"1000");
		granted(U + "p", "n" + U, "grant_type", "client_credentials");
		refused(U + "p", "s" + U, PASSWORDEXCEPTION, "grant_type", "client_credentials");
	}

	@Test
	public void lockAfterWrongSecretsAndUnlock() throws Exception {
		// With wrongNum 2 the first bad secret leaves deleted at 0, and the second sets it to 2.
		// From then on even the right secret gets LOCKEDEXCEPTION.
		String id = client("l", "wrongNum", "2");
		refused(U + "l", "bad", PASSWORDEXCEPTION, "grant_type", "client_credentials");
		assertEquals(0, new JSONObject(call(get(REST + "/" + id), 200)).getInt("deleted"));
		refused(U + "l", "bad", PASSWORDEXCEPTION, "grant_type", "client_credentials");
		assertEquals(2, new JSONObject(call(get(REST + "/" + id), 200)).getInt("deleted"));
		refused(U + "l", "s" + U, LOCKEDEXCEPTION, "grant_type", "client_credentials");
		// An update with deleted 0 unlocks the client, and the count starts over: one later bad
		// secret leaves deleted at 0.
		call(put(REST + "/" + id), 200, "id", id, "clientName", U + "l", "wrongNum", "2", "deleted", "0");
		granted(U + "l", "s" + U, "grant_type", "client_credentials");
		refused(U + "l", "bad", PASSWORDEXCEPTION, "grant_type", "client_credentials");
		assertEquals(0, new JSONObject(call(get(REST + "/" + id), 200)).getInt("deleted"));
	}

	@Test
	public void updateOfALockedClientRestoresIt() throws Exception {
		String id = client("r", "wrongNum", "1");
		refused(U + "r", "bad", PASSWORDEXCEPTION, "grant_type", "client_credentials");
		assertEquals(2, new JSONObject(call(get(REST + "/" + id), 200)).getInt("deleted"));
		// The update sends deleted 2, yet the client comes back with 0 and can get tokens again.
		call(put(REST + "/" + id), 200, "id", id, "clientName", U + "r", "wrongNum", "1", "deleted", "2");
		assertEquals(0, new JSONObject(call(get(REST + "/" + id), 200)).getInt("deleted"));
		granted(U + "r", "s" + U, "grant_type", "client_credentials");
	}

	@Test
	public void deleteDropsAllTokens() throws Exception {
		String id = client("d");
		staff();
		// Both a client_credentials token and a password-grant token are issued before the delete.
		JSONObject t = granted(U + "d", "s" + U, "grant_type", "client_credentials");
		JSONObject p = granted(U + "d", "s" + U, "grant_type", "password", "username", U, "password", "pw" + U);
		// Delete returns 204 and marks deleted 1, and both issued tokens are then rejected with
		// 401.
		call(delete(REST), 204, "id", id);
		assertEquals(1, new JSONObject(call(get(REST + "/" + id), 200)).getInt("deleted"));
		assertEquals(401, bearer(t, REST + "/" + id));
		assertEquals(401, bearer(p, REST + "/" + id));
	}
}
