package bap.pp.main.login.controller;

import bap.core.aspect.log.SignInAndOut;
import bap.core.controller.BaseController;
import bap.pp.main.login.service.CookieService;
import bap.pp.main.login.service.LoginExtenderService;
import bap.pp.strongbox.resource.service.ResourceService;
import bap.util.StringUtil;

import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import licence.LicenceService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * <p>Description: 登录功能控制器类</p>
 * @ClassName LoginController
 */
@Controller("sys_LoginController")
@RequestMapping("/system")
public class LoginController extends BaseController {
	
	/**
	 * 注入登录扩展接口
	 */
	@Resource
	private LoginExtenderService loginExtendService;

	@Autowired
	private LicenceService licenceService;

	/**
	 * 注入登录与登出实体
	 */
	@Resource
	private SignInAndOut signInAndOutImpl;

	@Autowired
	private ResourceService resourceService;
	
	@Autowired
	private CookieService cookieService;

	/**
	 * 系统登录接口
	 */
	@RequestMapping(value="/login",method=RequestMethod.GET)
	public String login(Map<String,Object> map,HttpSession session, HttpServletRequest request){
		request.setAttribute("#is_pass", true);
		String accessPath = request.getRequestURI();
		accessPath = accessPath.substring( request.getContextPath().length() );
		String httpMethod = request.getMethod();
		request.setAttribute("#req_method", httpMethod);

		accessPath = resourceService.resolveAccessPath(accessPath, httpMethod, 1);
		if(StringUtil.isNotEmpty(accessPath))
			request.setAttribute("#access_path", accessPath);
		else
			request.setAttribute("#access_path", request.getRequestURI().substring( request.getContextPath().length() ));

		if(licenceService.isLicensed()){
			Cookie[] allCookie=request.getCookies();
			Map<String,Object> cookieData = cookieService.getUser(allCookie);

			map.put("userName", cookieData.get("userName"));
			map.put("password", cookieData.get("password"));
			map.put("isRemPassword", cookieData.get("isRemPassword"));

			return "/base/login";
		} else {
			map.put("registerSerail",licenceService.getRegisterSerial());
			map.put("result",licenceService.getResult());
			return "/base/sysRegister";
		}
	}

	/**
	 * 系统登出接口
	 */
	@RequestMapping(value="/loginout",method=RequestMethod.GET)
	public String loginOut(HttpServletRequest request,HttpServletResponse response){
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		if (auth != null) {
			signInAndOutImpl.signOut(new Object[] {false});
    		new SecurityContextLogoutHandler().logout(request, response, auth);
		}
    	return "/base/login";
	}

	/**
	 * 找回密码
	 */
	@RequestMapping(value="/getBackPwd",method=RequestMethod.GET)
	public String getPwdBack(){
		return "/base/getBackPwd";
	}

	@RequestMapping(value="/modifyPwd",method=RequestMethod.GET)
	public String modifyPwd(){
		return "/base/modifyPwd";
	}

}
