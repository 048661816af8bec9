package bap.pp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import javax.servlet.Filter;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.FrameworkServlet;

import bap.pp.filter.RequestFilter;

/**
 * Starts the application's root and dispatcher contexts, as web.xml joins them, against the MariaDB of db.sh, with
 * the security filter chain and RequestFilter in front of the controllers.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextHierarchy({
		@ContextConfiguration(name = "root", locations = "classpath:spring/root.xml"),
		@ContextConfiguration(name = "dispatcher", locations = "classpath:spring/dispatcher.xml") })
public abstract class WebTestBase {

	@Autowired
	protected WebApplicationContext wac;

	protected MockMvc mvc;

	/** The root department, as import.sql makes it. */
	public static final String ROOT_DEPT = "402881f7347e754501347e9d325c0001";

	@Before
	public void setUpMvc() {
		wac.getServletContext().setAttribute(FrameworkServlet.SERVLET_CONTEXT_PREFIX + "dispatcher", wac);
		mvc = MockMvcBuilders.webAppContextSetup(wac)
				.addFilters(wac.getBean("springSecurityFilterChain", Filter.class), new RequestFilter()).build();
	}

	/** Fetches the captcha into the session and posts the login form; code null = the captcha's own code. */
	protected MvcResult loginForm(MockHttpSession session, String loginName, String password, String code)
			throws Exception {
		mvc.perform(get("/system/validCode").session(session));
		return mvc.perform(post("/system/login").session(session).param("username", loginName)
				.param("password", password)
				.param("validCode", code != null ? code : (String) session.getAttribute("systemValidataCode")))
				.andReturn();
	}

	/** Logs in through the login form, captcha included, and returns the session the login leaves. */
	protected MockHttpSession login(String loginName, String password) throws Exception {
		return (MockHttpSession) loginForm(new MockHttpSession(), loginName, password, null).getRequest().getSession();
	}

	/** The administrator's session; the administrator and its password come with import.sql. */
	protected MockHttpSession admin() throws Exception {
		return login("administrator", "666666");
	}

	protected String body(MvcResult result) throws Exception {
		return result.getResponse().getContentAsString();
	}

	/** Performs the request in the session with the given parameters, checks the status, returns the body. */
	protected String as(MockHttpSession session, MockHttpServletRequestBuilder rb, int status, String... kv)
			throws Exception {
		for (int i = 0; i < kv.length; i += 2)
			rb.param(kv[i], kv[i + 1]);
		MockHttpServletResponse r = mvc.perform(rb.session(session)).andReturn().getResponse();
		assertEquals(r.getContentAsString(), status, r.getStatus());
		return r.getContentAsString();
	}

	protected static void has(String body, String... parts) {
		for (String p : parts)
			assertTrue(p + " not in " + body, body.contains(p));
	}
}
