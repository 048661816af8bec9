/*
 * Stand-in for the maker's platform class bap.core.config.util.web.CurrentInfo (not part of this
 * repository): the request of the current thread.
 */
package bap.core.config.util.web;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 当前线程的请求信息
 */
public class CurrentInfo {

	/**
	 * 当前请求；不在请求线程中时返回null
	 */
	public static HttpServletRequest getRequest() {
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		if (attributes instanceof ServletRequestAttributes) {
			return ((ServletRequestAttributes) attributes).getRequest();
		}
		return null;
	}
}
