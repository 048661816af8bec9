/*
 * Checks against the running web context that a LoginErrorTimes value written through
 * ConfigItemService is read back at once and governs the login lock. A new staff is made through
 * LoginFixture and the limit is set to 2. Two failed logins then count down, and the third attempt
 * is refused.
 */
package bap.pp.core.config.item.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;

import bap.pp.WebTestBase;
import bap.pp.main.login.LoginFixture;

public class ConfigItemServiceTest extends WebTestBase {

	@Autowired
	private ConfigItemService configItemService;

	private String redirect(String user, String pw) throws Exception {
		return loginForm(new MockHttpSession(), user, pw, null).getResponse().getRedirectedUrl();
	}

	@Test
	public void changedLoginErrorTimesIsReadAndUsedUpByTheLogin() throws Exception {
		String old = configItemService.getToJson().getJSONObject("LoginErrorTimes").getString("val");
		// nanoTime keeps the login name fresh, so no failure count left from an earlier run
		// applies to it.
		String user = "lt_lock" + System.nanoTime();
		MockHttpSession admin = admin();
		String id = LoginFixture.staff(mvc, admin, user, LoginFixture.STAFF_MENU);
		try {
			assertEquals("2", configItemService.putToJson("LoginErrorTimes", "2").getString("val"));
			assertEquals("2", configItemService.getToJson().getJSONObject("LoginErrorTimes").getString("val"));
			// Each redirect carries the attempts left. With a limit of 2 the first failure leaves
			// 1 and the second leaves 0, after which even the password 666666 is answered with
			// error 1005.
			assertEquals("/system/login?error=1004&times=1", redirect(user, "bad"));
			assertEquals("/system/login?error=1004&times=0", redirect(user, "bad"));
			assertEquals("/system/login?error=1005", redirect(user, "666666"));
		} finally {
			configItemService.putToJson("LoginErrorTimes", old);
			LoginFixture.remove(mvc, admin, id);
		}
		assertEquals(old, configItemService.getToJson().getJSONObject("LoginErrorTimes").getString("val"));
	}
}
