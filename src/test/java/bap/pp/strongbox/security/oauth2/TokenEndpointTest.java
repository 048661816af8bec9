/*
 * Drives POST /oauth/token with clients made by OAuthData. Each issued token is checked against
 * the count of rows logged for its grant type. Each refusal must throw BadCredentialsException and
 * add one log row of the matching AuthenticationType. Client names are U plus a one-letter suffix,
 * so each test works on its own client and its counts start at zero. The last two tests cover
 * TokenController at /rest/system/token, which under MockMvc has no listening server to reach and
 * must not be sent to another one.
 */
package bap.pp.strongbox.security.oauth2;

import static bap.pp.strongbox.client.domain.AuthenticationType.BLACKLISTVISITE;
import static bap.pp.strongbox.client.domain.AuthenticationType.CLIENTVALIDEXCEPTION;
import static bap.pp.strongbox.client.domain.AuthenticationType.IPlIMITEEXCEPTION;
import static bap.pp.strongbox.client.domain.AuthenticationType.PASSWORDEXCEPTION;
import static bap.pp.strongbox.client.domain.AuthenticationType.REFRESHTOKENEXCEPTION;
import static bap.pp.strongbox.client.domain.AuthenticationType.STAFFLOGINEXCEPTION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.crypto.codec.Base64;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.sun.net.httpserver.HttpServer;

import bap.pp.common.service.ExceptionMessage;

/** POST /oauth/token (three grants, each logged in sys_oauth_client_log; client refusals) and /rest/system/token. */
public class TokenEndpointTest extends OAuthData {

	private static final String CC = "client_credentials";

	@Test
	public void clientCredentials() throws Exception {
		client("c");
		JSONObject t = granted(U + "c", "s" + U, "grant_type", CC);
		// The private key issued with the token is 16 characters long, and exactly one
		// client_credentials row is logged.
		assertEquals(16, t.getString("privateKey").length());
		assertTrue(t.getString("access_token").length() > 0);
		assertEquals(1, logged(U + "c", CC));
	}

	@Test
	public void passwordAndRefreshToken() throws Exception {
		client("p");
		staff();
		// The password grant uses the staff made by staff(). Its refresh token then yields a
		// different access token, logged under refresh_token.
		JSONObject t = granted(U + "p", "s" + U, "grant_type", "password", "username", U, "password", "pw" + U);
		assertEquals(1, logged(U + "p", "password"));
		JSONObject r = granted(U + "p", "s" + U, "grant_type", "refresh_token", "refresh_token",
				t.getString("refresh_token"));
		assertTrue(!r.getString("access_token").equals(t.getString("access_token")));
		assertEquals(1, logged(U + "p", "refresh_token"));
		// A wrong password and an unknown refresh token are refused and logged as
		// STAFFLOGINEXCEPTION and REFRESHTOKENEXCEPTION.
		refused(U + "p", "s" + U, STAFFLOGINEXCEPTION, "grant_type", "password", "username", U, "password", "x");
		refused(U + "p", "s" + U, REFRESHTOKENEXCEPTION, "grant_type", "refresh_token", "refresh_token", "x");
	}

	@Test
	public void refusedClients() throws Exception {
		client("b", "blackList", "10.0.0.1/9");
		refused(U + "b", "s" + U, BLACKLISTVISITE, "grant_type", CC, "oauthRemotadd", "10.0.0.5");
		granted(U + "b", "s" + U, "grant_type", CC, "oauthRemotadd", "10.0.0.10");
		client("w", "writeList", "10.0.0.1");
		refused(U + "w", "s" + U, IPlIMITEEXCEPTION, "grant_type", CC, "oauthRemotadd", "10.0.0.2");
		granted(U + "w", "s" + U, "grant_type", CC, "oauthRemotadd", "10.0.0.1");
		// A wrong secret is logged as PASSWORDEXCEPTION and an unknown client as
		// CLIENTVALIDEXCEPTION, both under the name that was sent.
		refused(U + "w", "bad", PASSWORDEXCEPTION, "grant_type", CC);
		refused("no" + U, "s" + U, CLIENTVALIDEXCEPTION, "grant_type", CC);
	}

	/** A caller at 10.0.0.5, on the client's black list, cannot claim 10.0.0.6 by parameter or by header. */
	@Test
	public void callerCannotClaimAnotherAddress() throws Exception {
		client("a", "blackList", "10.0.0.5");
		String basic = "Basic " + new String(Base64.encode((U + "a:s" + U).getBytes("UTF-8")));
		for (MockHttpServletRequestBuilder rb : new MockHttpServletRequestBuilder[] {
				post("/oauth/token").param("oauthRemotadd", "10.0.0.6"),
				post("/oauth/token").header("x-forwarded-for", "10.0.0.6") }) {
			try {
				// The real caller is set to 10.0.0.5. Neither the parameter nor the forwarded
				// header may replace it, so both attempts must throw.
				mvc.perform(rb.with(r -> { r.setRemoteAddr("10.0.0.5"); return r; }).header("Authorization", basic)
						.param("grant_type", CC));
				fail("token issued");
			} catch (BadCredentialsException e) {
			}
		}
		// No token row logged means neither attempt got through.
		assertEquals(0, logged(U + "a", CC));
	}

	/** TokenController asks this server only, not a server named by the context path or the Host. */
	@Test
	public void tokenControllerAsksThisServerOnly() throws Exception {
		client("o");
		// A local server on a free port counts every request it gets. If TokenController followed
		// contextPath or the Host of an absolute URL, asked would rise above 0.
		AtomicInteger asked = new AtomicInteger();
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", x -> { asked.incrementAndGet(); x.sendResponseHeaders(500, -1); x.close(); });
		other.start();
		try {
			String at = "http://127.0.0.1:" + other.getAddress().getPort();
			send(post("/rest/system/token"), "name", U + "o", "secret", "s" + U, "contextPath", at);
			send(post(at + "/rest/system/token"), "name", U + "o", "secret", "s" + U);
			assertEquals(0, asked.get());
		} finally {
			other.stop(0);
		}
	}

	/** TokenController fetches the token over HTTP from this server's own address; under MockMvc none listens. */
	@Test
	public void tokenControllerNeedsARunningServer() throws Exception {
		client("t");
		// TokenController's own HTTP call fails, giving 500 with RUNTIME_EXCEPTION as body and no
		// token logged.
		MockHttpServletResponse r = send(post("/rest/system/token"), "name", U + "t", "secret", "s" + U);
		assertEquals(500, r.getStatus());
		assertEquals(ExceptionMessage.RUNTIME_EXCEPTION, r.getContentAsString());
		assertEquals(0, logged(U + "t", CC));
	}
}
