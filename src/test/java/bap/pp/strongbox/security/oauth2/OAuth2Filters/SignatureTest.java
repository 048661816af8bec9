/*
 * Checks that, while the configuration item TokenSignature is 2, a bearer GET passes only when it
 * carries a recent timestamp and an MD5 signature made with the client's private key. The test
 * grants a client its clientdetail path and gets a client-credentials token. It then switches the
 * item, tries signed and unsigned calls, and restores the item in finally so that plain bearer
 * access works again.
 */
package bap.pp.strongbox.security.oauth2.OAuth2Filters;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import org.json.JSONObject;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import bap.pp.core.config.item.service.ConfigItemService;
import bap.pp.strongbox.security.oauth2.OAuthData;
import bap.util.security.MD5Util;

/**
 * OAuth2AuthenticationProcessingCustomFilter: with ConfigItem TokenSignature 2 every bearer call must be signed; a
 * refusal is the OAuth2Exception the filter throws (400).
 */
public class SignatureTest extends OAuthData {

	@Autowired
	private ConfigItemService configItemService;

	@Test
	public void signedCallsOnly() throws Exception {
		String id = client("x"), path = "/rest/system/clientdetail/" + id;
		call(post("/rest/system/client/permission"), 200, "clientId", id, "resourceIds", resource(path));
		JSONObject t = granted(U + "x", "s" + U, "grant_type", "client_credentials");
		// old lies 400000 ms (400 s) in the past, and a correctly signed call that uses it is
		// expected to be refused.
		String now = "" + System.currentTimeMillis(), old = "" + (System.currentTimeMillis() - 400000);
		String key = t.getString("privateKey");
		// Whether the row existed decides the cleanup: if it did not exist before, finally deletes
		// it again.
		boolean stored = db.queryForObject("select count(*) from sys_config_item where name='TokenSignature'",
				Integer.class) > 0;
		String was = configItemService.getToJson().getJSONObject("TokenSignature").getString("val");
		try {
			configItemService.putToJson("TokenSignature", "2");
			assertEquals(200, bearer(t, path, "a", "1", "timestamp", now, "signature", sign("a=1&timestamp=" + now, key)));
			// The signature still covers a=1, so changing the value to a=2 breaks the match and
			// gives 400.
			assertEquals(400, bearer(t, path, "a", "2", "timestamp", now, "signature", sign("a=1&timestamp=" + now, key)));
			assertEquals(400, bearer(t, path, "timestamp", old, "signature", sign("timestamp=" + old, key)));
			// A call with no timestamp or signature at all is refused too.
			assertEquals(400, bearer(t, path));
		} finally {
			configItemService.putToJson("TokenSignature", was);
			if (!stored)
				db.update("delete from sys_config_item where name='TokenSignature'");
		}
		// With the previous value back, an unsigned call passes again.
		assertEquals(200, bearer(t, path));
	}

	private static String sign(String params, String key) {
		// The signature is MD5 over the parameter string with "&key=" and the private key
		// appended, for example a=1&timestamp=T&key=K.
		return MD5Util.getCrypt(params + "&key=" + key);
	}
}
