package bap.pp.strongbox.security.oauth2.service;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import org.json.JSONObject;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import bap.pp.strongbox.permission.service.ClientPermissionService;
import bap.pp.strongbox.security.oauth2.OAuthData;

/**
 * A /rest/** call with a bearer token (CustomOauth2Expersionn.isPass): the path of each test is a type-1 resource
 * of its own, /rest/system/clientdetail/{client id}.
 */
public class RestAccessTest extends OAuthData {

	private static final String PERM = "/rest/system/client/permission";

	@Autowired
	private ClientPermissionService clientPermissionService;

	private String path(String id) {
		return "/rest/system/clientdetail/" + id;
	}

	private JSONObject cc(String suffix) throws Exception {
		return granted(U + suffix, "s" + U, "grant_type", "client_credentials");
	}

	private String grant(String client, String res) throws Exception {
		call(post(PERM), 200, "clientId", client, "resourceIds", res);
		// queryForObject needs exactly one row, and each client here holds a single grant.
		return db.queryForObject("select id from sys_oauth_client_permission where clientId=?", String.class, client);
	}

	private int accessLogs(String perm, boolean pass) {
		return db.queryForObject("select count(*) from sys_oauth_access_log where permissionId=? and pass=?",
				Integer.class, perm, pass);
	}

	@Test
	public void clientGrantedResourceOnly() throws Exception {
		String id = client("g"), res = resource(path(id));
		JSONObject t = cc("g");
		// Before the grant, a valid token alone gets 403. After it, the call gets 200 and one pass
		// row.
		assertEquals(403, bearer(t, path(id)));
		String perm = grant(id, res);
		assertEquals(200, bearer(t, path(id)));
		assertEquals(1, accessLogs(perm, true));
		// the grant is checked against the method that runs, not one named in _method
		assertEquals(403, send(put(path(id)).header("Authorization", "Bearer " + t.getString("access_token"))
				.param("_method", "GET")).getStatus());
		// The bare list path is a different resource, so it stays refused.
		assertEquals(403, bearer(t, "/rest/system/clientdetail"));
		// A token the server never issued gets 401 rather than 403.
		t.put("access_token", "no" + U);
		assertEquals(401, bearer(t, path(id)));
	}

	@Test
	public void timeWindowAndVisitLimit() throws Exception {
		String id = client("v"), perm = grant(id, resource(path(id)));
		JSONObject t = cc("v");
		// As the calls below show, the first two arguments bound a daily time window and the third
		// is the visit limit. The windows at 23:59:59 only and 00:00:00 only are expected to
		// exclude the present moment, so the call is refused.
		clientPermissionService.updateVisitLimit("23:59:59", "23:59:59", "", new String[] { perm });
		assertEquals(403, bearer(t, path(id)));
		clientPermissionService.updateVisitLimit("00:00:00", "00:00:00", "", new String[] { perm });
		assertEquals(403, bearer(t, path(id)));
		// With the whole day and limit 2, two calls pass and the third is refused. That leaves 2
		// pass rows and 3 refusals: the two window refusals plus the limit refusal.
		clientPermissionService.updateVisitLimit("00:00:00", "23:59:59", "2", new String[] { perm });
		assertEquals(200, bearer(t, path(id)));
		assertEquals(200, bearer(t, path(id)));
		assertEquals(403, bearer(t, path(id)));
		assertEquals(2, accessLogs(perm, true));
		assertEquals(3, accessLogs(perm, false));
	}

	@Test
	public void clientAddressLists() throws Exception {
		String id = client("i");
		grant(id, resource(path(id)));
		JSONObject t = cc("i");
		assertEquals(200, bearer(t, path(id)));
		call(put(path(id)), 200, "id", id, "clientName", U + "i", "blackList", "127.0.0.1");
		assertEquals(403, bearer(t, path(id)));
		call(put(path(id)), 200, "id", id, "clientName", U + "i", "writeList", "10.0.0.1");
		assertEquals(200, bearer(t, path(id)));
		assertEquals(403, send(get(path(id))
				.header("Authorization", "Bearer " + t.getString("access_token")).header("x-forwarded-for",
						"10.0.0.2")).getStatus());
		// a forwarded address counts only when the call comes from this host
		assertEquals(403, send(get(path(id)).with(r -> { r.setRemoteAddr("10.0.0.2"); return r; })
				.header("Authorization", "Bearer " + t.getString("access_token")).header("x-forwarded-for",
						"10.0.0.1")).getStatus());
	}

	@Test
	public void passwordGrantFallsBackOnStaffGrant() throws Exception {
		// The password token belongs to the staff. Without a client grant, a staff grant of the
		// resource (ownerType 0) lets it pass. A token refreshed from it follows the same grant,
		// so removing that grant refuses it again.
		String id = client("s"), res = resource(path(id)), staff = staff();
		JSONObject t = granted(U + "s", "s" + U, "grant_type", "password", "username", U, "password", "pw" + U);
		assertEquals(403, bearer(t, path(id)));
		call(post("/rest/resource/permission"), 200, "ownerId", staff, "ownerType", "0", "resourceIds", res);
		assertEquals(200, bearer(t, path(id)));
		JSONObject r = granted(U + "s", "s" + U, "grant_type", "refresh_token", "refresh_token",
				t.getString("refresh_token"));
		assertEquals(200, bearer(r, path(id)));
		call(delete("/rest/resource/permission/" + staff + "/0/" + res), 200);
		assertEquals(403, bearer(r, path(id)));
	}
}
