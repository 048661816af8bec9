/*
 * Grants one client one resource through the client permission REST routes, reads the grant from
 * the client side and from the resource side, then revokes it and checks both sides are empty.
 */
package bap.pp.strongbox.permission.controller;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import org.json.JSONObject;
import org.junit.Test;

import bap.pp.strongbox.security.oauth2.OAuthData;

/** Client grants: /rest/system/client/permission. */
public class ClientPermissionJobsTest extends OAuthData {

	private static final String REST = "/rest/system/client/permission";

	@Test
	public void grantListRevoke() throws Exception {
		String id = client("g"), res = resource("/rest/" + U + "/g");
		// Without resourceIds, both grant and revoke still answer 200 but carry code 1001 and
		// change nothing.
		has(call(post(REST), 200, "clientId", id), "1001");
		has(call(post(REST), 200, "clientId", id, "resourceIds", res), "1000");
		// getResource lists the client's resource ids with their paths, and getClient lists the
		// clients holding a resource with their names.
		has(call(get(REST + "/getResource"), 200, "clientId", id), res, "/rest/" + U + "/g");
		JSONObject page = new JSONObject(call(get(REST + "/getResourcePage"), 200, "clientId", id));
		assertEquals(1, page.getInt("total"));
		has(page.toString(), res);
		has(call(get(REST + "/getClient"), 200, "resourceId", res), id, U + "g");
		has(call(delete(REST), 200, "clientId", id), "1001");
		has(call(delete(REST), 200, "clientId", id, "resourceIds", res), "1000");
		// After the revoke both lookups return an empty JSON array.
		assertEquals("[]", call(get(REST + "/getResource"), 200, "clientId", id));
		assertEquals("[]", call(get(REST + "/getClient"), 200, "resourceId", res));
	}
}
