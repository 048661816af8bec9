/*
 * Spring MVC exception resolver that sends the browser to the login page when a handler throws a
 * NullPointerException while BaseDao has no session factory. In every other case it returns null,
 * which leaves the exception to the next resolver in the chain.
 */
package bap.pp.strongbox.license;

import bap.core.config.util.spring.SpringContextHolder;
import bap.core.dao.BaseDao;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

/**
 * 程序序列号异常统一处理类
 * （对于不是合法用户，没有权限操作系统的，会有跳转到登陆页面的动作）
 *
 */
@Component
public class SerialExceptionHander implements HandlerExceptionResolver {
	/**
	 * resolveException
	 * 
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @param handler Object
	 * @param ex Exception
	 * @return ModelAndView
	 */
	public ModelAndView resolveException(HttpServletRequest request,
			HttpServletResponse response, Object handler, Exception ex) {
	    BaseDao baseDao=SpringContextHolder.getBean(BaseDao.class);
	    
		if(ex instanceof java.lang.NullPointerException){
			if(baseDao.getSessionFactory()==null){	
				String path = request.getContextPath();
		    	// The redirect target is built from the context path, so under context /app it
		    	// becomes /app/system/login.
		    	RedirectView view=new RedirectView(path+"/system/login");
		    	return new ModelAndView(view);
			}
			
		}
		return null;
		
	}
}
