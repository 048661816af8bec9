package bap.pp.strongbox.resource.service;

import javax.servlet.ServletContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.FrameworkServlet;

/**
 * 启动时缓存URL映射：dispatcher 上下文刷新完成后调用 ResourceService.initMappingCache()
 */
@Component
public class MappingCacheListener implements ApplicationListener<ContextRefreshedEvent> {

	@Autowired
	private ResourceService resourceService;

	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		ApplicationContext context = event.getApplicationContext();
		// The dispatcher context is the child of the root context and holds the controllers.
		if (context.getParent() != null && context instanceof WebApplicationContext) {
			// FrameworkServlet publishes its context under this attribute only after the refresh,
			// while initMappingCache reads the mappings from there.
			ServletContext servletContext = ((WebApplicationContext) context).getServletContext();
			String attribute = FrameworkServlet.SERVLET_CONTEXT_PREFIX + "dispatcher";
			if (servletContext.getAttribute(attribute) == null) {
				servletContext.setAttribute(attribute, context);
			}
			resourceService.initMappingCache();
		}
	}
}
