/*
 * Runs the login flow through MockMvc: the unregistered login page, the captcha that puts a
 * four-digit code in the session, form login and where it redirects, remember-me cookies, failure
 * codes, and pages reachable without a logged-in session. Failure tests make a throwaway staff
 * through LoginFixture with a unique name. A finally block removes that staff so other tests never
 * see it. loginForm and admin are inherited.
 */
package bap.pp.main.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;

import bap.core.serial.CheckProduct;
import bap.pp.WebTestBase;
import bap.pp.strongbox.license.service.LicenseService;

public class LoginControllerTest extends WebTestBase {

	@Test
	public void loginPageShowsTheRegisterViewWithMachineCodeAndRefusal() throws Exception {
		// Without a licence the login page renders the register view with the machine serial and
		// NOT_REGISTERED, and sets SAMEORIGIN framing without a content-type-options header.
		mvc.perform(get("/system/login")).andExpect(status().isOk()).andExpect(view().name("/base/sysRegister"))
				.andExpect(model().attribute("registerSerail", new LicenseService().getSerial()))
				.andExpect(model().attribute("result", CheckProduct.NOT_REGISTERED))
				.andExpect(header().string("X-Frame-Options", "SAMEORIGIN"))
				.andExpect(header().doesNotExist("X-Content-Type-Options"));
	}

	@Test
	public void captchaSetsTheSessionCode() throws Exception {
		MockHttpSession session = new MockHttpSession();
		mvc.perform(get("/system/validCode").session(session)).andExpect(status().isOk())
				.andExpect(content().contentType("image/png"));
		// The captcha stores exactly four digits in the session under systemValidataCode.
		assertTrue(((String) session.getAttribute("systemValidataCode")).matches("\\d{4}"));
	}

	@Test
	public void formLoginLandsOnSystemWithTheMenus() throws Exception {
		// With the fourth argument null the login succeeds; passing "x" there fails with 1003, as
		// in the failure test.
		MvcResult login = loginForm(new MockHttpSession(), "administrator", "666666", null);
		assertEquals("/system", login.getResponse().getRedirectedUrl());
		MockHttpSession s = (MockHttpSession) login.getRequest().getSession();
		// After a successful login the session code is blanked to an empty string.
		assertEquals("", s.getAttribute("systemValidataCode"));
		Object menus = mvc.perform(get("/system").session(s)).andExpect(view().name("/base/system")).andReturn()
				.getModelAndView().getModel().get("menus");
		// The system view's menus model must include the System menu for the administrator.
		assertTrue(menus.toString().contains("name=System"));
	}

	@Test
	public void rememberMeKeepsTheNameButNoPassword() throws Exception {
		MockHttpSession s = new MockHttpSession();
		// Fetching the captcha first puts the code into the session, and the POST reads it back
		// from there.
		mvc.perform(get("/system/validCode").session(s));
		MockHttpServletResponse r = mvc.perform(post("/system/login").session(s).param("username", "administrator")
				.param("password", "666666").param("validCode", (String) s.getAttribute("systemValidataCode"))
				.param("remember-me", "on")).andReturn().getResponse();
		assertEquals("administrator", r.getCookie("userName").getValue());
		assertEquals("true", r.getCookie("isRemPassword").getValue());
		// With remember-me on, the name and the flag are stored in cookies, but the password
		// cookie is empty.
		assertEquals("", r.getCookie("password").getValue());
	}

	@Test
	public void failuresComeBackWithTheirCodes() throws Exception {
		// System.nanoTime gives each run a unique login name.
		String user = "lt_fail" + System.nanoTime();
		MockHttpSession admin = admin();
		String id = LoginFixture.staff(mvc, admin, user, LoginFixture.STAFF_MENU);
		try {
			assertEquals("/system/login?error=1003",
					loginForm(new MockHttpSession(), user, "666666", "x").getResponse().getRedirectedUrl());
			assertEquals("/system/login?error=1012",
					loginForm(new MockHttpSession(), user + "x", "666666", null).getResponse().getRedirectedUrl());
			// After one wrong password the redirect carries code 1004 and times=4.
			assertEquals("/system/login?error=1004&times=4",
					loginForm(new MockHttpSession(), user, "bad", null).getResponse().getRedirectedUrl());
			// a good login clears the error count
			assertEquals("/system", loginForm(new MockHttpSession(), user, "666666", null).getResponse()
					.getRedirectedUrl());
			// A bad try after the good login shows times=4 again, not a lower value.
			assertEquals("/system/login?error=1004&times=4",
					loginForm(new MockHttpSession(), user, "bad", null).getResponse().getRedirectedUrl());
		} finally {
			LoginFixture.remove(mvc, admin, id);
		}
	}

	@Test
	public void staffWithoutMenusIsRefused() throws Exception {
		String user = "lt_nomenu" + System.nanoTime();
		MockHttpSession admin = admin();
		// A staff granted no menus cannot log in and gets code 1011.
		String id = LoginFixture.staff(mvc, admin, user);
		try {
			assertEquals("/system/login?error=1011",
					loginForm(new MockHttpSession(), user, "666666", null).getResponse().getRedirectedUrl());
		} finally {
			LoginFixture.remove(mvc, admin, id);
		}
	}

	@Test
	public void pagesOutsideTheGuard() throws Exception {
		MockHttpSession admin = admin();
		// loginout shows the login view; the same session is then redirected from /system, so
		// logging out ended it.
		mvc.perform(get("/system/loginout").session(admin)).andExpect(view().name("/base/login"));
		mvc.perform(get("/system").session(admin)).andExpect(redirectedUrl("http://localhost/system/login"));
		mvc.perform(get("/system/err").param("err", "1002")).andExpect(view().name("/base/err"))
				.andExpect(model().attribute("err", "1002"));
		// Error code 1011 maps to the 403 view; other codes go to the err view with the code in
		// the model.
		mvc.perform(get("/system/err").param("err", "1011")).andExpect(view().name("/base/403"));
		mvc.perform(get("/system/getBackPwd")).andExpect(view().name("/base/getBackPwd"));
		// modifyPwd takes its argument as a path segment and renders without a session.
		mvc.perform(get("/system/modifyPwd/YWRtaW4=")).andExpect(view().name("/base/modifyPwd"));
	}
}
