package bap.pp;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.FrameworkServlet;

/**
 * Starts the application's root and dispatcher contexts, as web.xml joins them, against the MariaDB of db.sh.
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

	@Before
	public void setUpMvc() {
		wac.getServletContext().setAttribute(FrameworkServlet.SERVLET_CONTEXT_PREFIX + "dispatcher", wac);
		mvc = MockMvcBuilders.webAppContextSetup(wac).build();
	}
}
