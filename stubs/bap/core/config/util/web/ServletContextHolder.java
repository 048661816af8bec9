/*
 * Stand-in for the maker's platform class bap.core.config.util.web.ServletContextHolder (not part
 * of this repository): static access to the web application's ServletContext.
 */
package bap.core.config.util.web;

import bap.core.config.util.spring.SpringContextHolder;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

/**
 * 取得当前Web应用的 ServletContext
 */
public class ServletContextHolder {

	/**
	 * 依次从根容器、ContextLoader、当前请求中取得；都没有时返回null
	 */
	public static ServletContext getServletContext() {
		ApplicationContext context = SpringContextHolder.getApplicationContext();
		if (context instanceof WebApplicationContext) {
			ServletContext servletContext = ((WebApplicationContext) context).getServletContext();
			if (servletContext != null) {
				return servletContext;
			}
		}
		WebApplicationContext current = ContextLoader.getCurrentWebApplicationContext();
		if (current != null && current.getServletContext() != null) {
			return current.getServletContext();
		}
		HttpServletRequest request = CurrentInfo.getRequest();
		return request == null ? null : request.getServletContext();
	}
}
