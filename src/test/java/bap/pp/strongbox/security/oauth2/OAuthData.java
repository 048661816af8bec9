package bap.pp.strongbox.security.oauth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.crypto.codec.Base64;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import bap.pp.WebTestBase;
import bap.pp.strongbox.client.domain.AuthenticationType;

/**
 * Data made through the endpoints for the OAuth2 tests: clients (POST /rest/system/clientdetail), type-1 resources
 * (POST /rest/menu) and a staff (POST /rest/system/staff). Clients and the staff are soft-deleted afterwards, the
 * resources and the client grants deleted.
 */
public abstract class OAuthData extends WebTestBase {

	/** Unique mark of this class's data */
	protected static String U;
	protected static MockHttpSession adm;
	protected static JdbcTemplate db;
	private static MockMvc m;
	private static final List<String> clients = new ArrayList<String>(), menus = new ArrayList<String>();
	private static String staff;

	@Autowired
	private DataSource dataSource;

	@Before
	public void setUpData() throws Exception {
		m = mvc;
		if (adm != null)
			return;
		adm = admin();
		db = new JdbcTemplate(dataSource);
		U = "oa" + Long.toString(System.nanoTime(), 36);
	}

	@AfterClass
	public static void dropData() throws Exception {
		for (String id : clients) {
			db.update("delete from sys_oauth_client_permission where clientId=?", id);
			m.perform(delete("/rest/system/clientdetail").param("id", id).session(adm));
		}
		for (String id : menus)
			m.perform(delete("/rest/menu/" + id).session(adm));
		if (staff != null)
			m.perform(delete("/rest/system/staff").param("ck_ids", staff).session(adm));
		clients.clear();
		menus.clear();
		adm = null;
		staff = null;
	}

	/** A client named U + suffix with secret "s" + U; returns its id. */
	protected String client(String suffix, String... kv) throws Exception {
		String[] all = new String[kv.length + 4];
		System.arraycopy(new String[] { "clientName", U + suffix, "clientSecret", "s" + U }, 0, all, 0, 4);
		System.arraycopy(kv, 0, all, 4, kv.length);
		String id = new JSONObject(call(post("/rest/system/clientdetail"), 201, all)).getString("id");
		clients.add(id);
		return id;
	}

	/** A type-1 resource on the given GET path; returns its id. */
	protected String resource(String path) throws Exception {
		String id = new JSONObject(call(post("/rest/menu"), 200, "name", U + "-r", "type", "1", "path", path,
				"requestType", "GET")).getString("id");
		menus.add(id);
		return id;
	}

	/** The staff (login name U, password "pw" + U) in the root department; made once, returns its id. */
	protected String staff() throws Exception {
		if (staff == null)
			staff = new JSONObject(call(post("/rest/system/staff"), 201, "name", U, "loginName", U, "password",
					"pw" + U, "departmentId", ROOT_DEPT)).getString("id");
		return staff;
	}

	/** Performs the request as the administrator with the given parameters, checks the status, returns the body. */
	protected String call(MockHttpServletRequestBuilder rb, int status, String... kv) throws Exception {
		return as(adm, rb, status, kv);
	}

	protected MockHttpServletResponse send(MockHttpServletRequestBuilder rb, String... kv) throws Exception {
		for (int i = 0; i < kv.length; i += 2)
			rb.param(kv[i], kv[i + 1]);
		return mvc.perform(rb).andReturn().getResponse();
	}

	/** POST /oauth/token with the client's name and secret as Basic credentials. */
	protected MockHttpServletResponse token(String name, String secret, String... kv) throws Exception {
		return send(post("/oauth/token").header("Authorization",
				"Basic " + new String(Base64.encode((name + ":" + secret).getBytes("UTF-8")))), kv);
	}

	/** The token that POST /oauth/token hands out, as JSON; fails on any other answer. */
	protected JSONObject granted(String name, String secret, String... kv) throws Exception {
		MockHttpServletResponse r = token(name, secret, kv);
		assertEquals(r.getContentAsString(), 200, r.getStatus());
		return new JSONObject(r.getContentAsString());
	}

	/** GET path with the access token as bearer; returns the status. */
	protected int bearer(JSONObject token, String path, String... kv) throws Exception {
		return send(get(path).header("Authorization", "Bearer " + token.getString("access_token")), kv).getStatus();
	}

	/** POST /oauth/token is refused with BadCredentialsException and logs one more row of the given type. */
	protected void refused(String name, String secret, AuthenticationType type, String... kv) throws Exception {
		String sql = "select count(*) from sys_oauth_client_log where clientName=? and type=?";
		int before = db.queryForObject(sql, Integer.class, name, type.ordinal());
		try {
			token(name, secret, kv);
			fail("token issued");
		} catch (BadCredentialsException e) {
			assertEquals(before + 1, (int) db.queryForObject(sql, Integer.class, name, type.ordinal()));
		}
	}

	/** Number of tokens of the grant logged for the client. */
	protected int logged(String name, String grant) {
		return db.queryForObject("select count(*) from sys_oauth_client_log where clientName=? and type is null"
				+ " and grant_type=?", Integer.class, name, grant);
	}
}
