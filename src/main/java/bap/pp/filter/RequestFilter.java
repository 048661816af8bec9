/*
 * Wraps every request in an XssRequest before passing it down the filter chain, except requests
 * that match an exclusion list. The effective method and a resource-matched path are worked out
 * first. They are then compared against one fixed entry plus the comma-separated NoHtmlFilter
 * config value, and a match sends the original request on unwrapped.
 */
package bap.pp.filter;

import bap.core.config.util.spring.SpringContextHolder;
import bap.pp.core.config.item.domain.ConfigItem;
import bap.pp.filter.wrapper.request.XssRequest;
import bap.pp.strongbox.resource.service.ResourceService;
import bap.util.StringUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;

/**
 * <p>Description:	请求过滤器</p>
 * @ClassName RequestFilter
 */
@WebFilter(filterName="RequestFilter",value={"/*" })
public class RequestFilter implements Filter {

	@Override
	public void destroy() {

	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		
        // The filter has no injected fields, so the service is fetched from the Spring context on
        // each request.
        ResourceService resourceService = SpringContextHolder.getBean(ResourceService.class);

		String methodParam ="_method";
		String requestMethod = httpRequest.getMethod().toUpperCase();
        // A non-empty _method parameter overrides the HTTP method, so a POST carrying _method=put
        // is matched as PUT.
        if (StringUtil.isNotEmpty(request.getParameter(methodParam))) {

            requestMethod = request.getParameter(methodParam).toUpperCase();

        }
        String requestURI = httpRequest.getRequestURI();
        String contextPath = httpRequest.getContextPath();
        // Strips the context path, so /app/ct/x under context /app gives /ct/x; if
        // findMatchingPath returns empty, this raw path is used again.
        String accessPath = requestURI.substring(contextPath.length());
		accessPath = resourceService.findMatchingPath(accessPath, requestMethod, 2);
		if (StringUtil.isEmpty(accessPath))
			accessPath = requestURI.substring(contextPath.length());
		String noHtmlRequest = ConfigItem.NoHtmlFilter.getVal();
		String noRequestXss = "[POST]/ct/entitybuilder/action" + "," + noHtmlRequest;
        boolean isNoRequest = false;
        if(StringUtil.isNotEmpty(noRequestXss)){
            // Entries of the form [METHOD]path need both an equal method and an exact path, so
            // [POST]/ct/entitybuilder/action matches only a POST to that path; other entries
            // exclude any path that contains them as a substring.
            for(String noRequest:noRequestXss.split(",")){
            	if (noRequest.indexOf("[")==0) {
            		String noRequestMethod = noRequest.substring(1, noRequest.lastIndexOf("]")).toUpperCase();
            		String noRequestPath = noRequest.substring(noRequest.lastIndexOf("]")+1);
            		if (noRequestMethod.equals(requestMethod)
            			&& noRequestPath.equals(accessPath)) {
            			isNoRequest=true;
            			break;
            		}
            	}
            	else if(accessPath.indexOf(noRequest) >= 0){
                	isNoRequest=true;
                	break;
                }
            }
        	if(isNoRequest){
        		//部分请求不进行xss验证
        		chain.doFilter(request, response);
        	}else {
        		// The flag passed is always true here, because this branch runs only when no entry
        		// matched.
        		chain.doFilter(new XssRequest((HttpServletRequest)request, !isNoRequest), response);// xss防御
        	}
        }
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

	}

}
