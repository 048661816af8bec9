/*
 * Decides where a user goes after Spring Security reports a successful login.
 * onAuthenticationSuccess checks, in order, a forced-password-change flag, password age against a
 * configured limit, a fixed staff id, and whether the staff has any menu permission. Rejected
 * cases write a business log record, log the user out and redirect away. Accepted cases record the
 * sign-in, refresh cookies through rememberCookies and redirect to a URL from the login extender
 * or to /system. The four service fields are fetched from the Spring context when the handler is
 * constructed, so that context must already be running by then.
 */
package bap.pp.strongbox.security.config;

import bap.core.aspect.log.SignInAndOut;
import bap.core.config.util.spring.SpringContextHolder;
import bap.core.logger.LoggerBox;
import bap.pp.core.config.item.domain.ConfigItem;
import bap.pp.core.staff.domain.Staff;
import bap.pp.main.login.service.CookieService;
import bap.pp.main.login.service.LoginExtenderService;
import bap.pp.main.login.service.StaffSecurityService;
import bap.pp.strongbox.permission.service.ResourcePermissionService;
import bap.util.StringUtil;
import bap.util.security.Base64Util;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.util.CollectionUtils;

public class LoginSuccessHandler implements AuthenticationSuccessHandler {
	
	private StaffSecurityService staffSecurityService = SpringContextHolder.getBean(StaffSecurityService.class);
	/**
	 * Looked up by bean name rather than by type, so the bean must be registered under exactly
	 * this name.
	 */
	private LoginExtenderService loginExtenderService= SpringContextHolder.getBean("loginExtendService");
	private ResourcePermissionService menuPermission= SpringContextHolder.getBean(ResourcePermissionService.class);
	private SignInAndOut signInAndOut= SpringContextHolder.getBean(SignInAndOut.class);
	
	@Override
	public void onAuthenticationSuccess(HttpServletRequest request,
			HttpServletResponse response, Authentication authentication)
			throws IOException, ServletException {
		// An empty or anonymous name skips all handling, leaving the response without any
		// redirect.
		if(StringUtil.isNotEmpty(authentication.getName())&&!"anonymousUser".equals(authentication.getName())){
			// The principal must be a CustomerSecurityUser, otherwise the cast throws
			// ClassCastException.
			Staff staff = ((CustomerSecurityUser)authentication.getPrincipal()).getStaff();
			request.getSession().setAttribute("systemValidataCode", "");
			SpringContextHolder.getBean(StaffSecurityService.class).isUserCurrect(staff.getLoginName(),true);
			if(staff.getIsModifyPassword()){
				LoggerBox.BUSINESS_LOGGER.record("6","登录名为"+staff.getLoginName()+"的用户被强制要求修改密码");
				// Logging out before redirecting means the user reaches the password page without
				// an authenticated session.
				SecurityContextLogoutHandler logoutHandler = new SecurityContextLogoutHandler();
				logoutHandler.logout(request, response, authentication);
				response.sendRedirect(request.getContextPath()+"/system/modifyPwd/" + new Base64Util().encryption(staff.getLoginName()));
			}else{
				String limitTime = ConfigItem.TimeLimit.getVal();
				// The age check runs only when the configured limit is non-blank; a true result
				// from checkPwValidity forces the same logout and redirect as the flag above.
				if(limitTime!=null&&limitTime.toString().trim().length()>0&&staffSecurityService.checkPwValidity(staff,limitTime.toString(),false)){
					LoggerBox.BUSINESS_LOGGER.record("6","登录名为"+staff.getLoginName()+"的用户被强制要求修改密码");
					SecurityContextLogoutHandler logoutHandler = new SecurityContextLogoutHandler();
					logoutHandler.logout(request, response, authentication);
					response.sendRedirect(request.getContextPath()+"/system/modifyPwd/" + new Base64Util().encode(staff.getLoginName()));
				}else{
					// This fixed staff id signs in without the menu-permission check below.
					if("402881f7347e754501347e9d325c0003".equals(staff.getId())){
						//若在超级用户在此添加登录信息
						signInAndOut.signIn(true);
						rememberCookies(request, response, staff);
						String newUrl = loginExtenderService.validationSuccess(request, response, staff);
						// An empty URL from the extender falls back to the default /system page.
						if(StringUtil.isEmpty(newUrl)){
							response.sendRedirect(request.getContextPath()+"/system");
						}else{
							response.sendRedirect(request.getContextPath()+newUrl);
						}
						// Returning here stops the menu check from running and sending a second
						// redirect on an already committed response.
						return;
					}
					// An empty menu collection means the staff may see nothing, so the login is
					// refused.
					if(!CollectionUtils.isEmpty(menuPermission.getMenus(staff, null))){
						signInAndOut.signIn(true);
						rememberCookies(request, response, staff);
						String newUrl = loginExtenderService.validationSuccess(request, response, staff);
						if(StringUtil.isEmpty(newUrl)){
							response.sendRedirect(request.getContextPath()+"/system");
						}else{
							response.sendRedirect(request.getContextPath()+newUrl);
						}
					}else{
						LoggerBox.BUSINESS_LOGGER.record("6","登录名为"+staff.getLoginName()+"的用户"+"无任何菜单权限，正在尝试进入系统，已经被强制退出");
						SecurityContextLogoutHandler logoutHandler = new SecurityContextLogoutHandler();
						logoutHandler.logout(request, response, authentication);
						// The login page receives error=1011 as a query parameter.
						response.sendRedirect(
								request.getContextPath()+"/system/login?error="
								+ 1011);
					}
				}
			}
		}
	}
	
	/**
	 * 校验记住密码
	 */
	private void rememberCookies(HttpServletRequest request,HttpServletResponse response,Staff staff){
		//存储cookie
		boolean isRemPassword = false;
		// Only the exact value "on" counts as ticked; a missing parameter leaves it false.
		if("on".equals(request.getParameter("remember-me"))){
			isRemPassword = true;
		}
		CookieService cookieService = SpringContextHolder.getBean(CookieService.class);
		//获取cookie的值
		Cookie[] saveCookies = request.getCookies();
		String projectName = request.getContextPath();
		// The returned map holds the prepared cookies under the keys nameCookie, pwCookie and
		// isRemCookie.
		Map<String,Cookie> map = cookieService.getCookie(staff,projectName,isRemPassword);
		//获取其余两个cookie
		Map<String,String> userMap = cookieService.getUser(saveCookies);
		//先保存的是姓名
		response.addCookie(map.get("nameCookie"));
		//记住密码是true
		if(Boolean.parseBoolean(userMap.get("isRemPassword"))){
			Cookie cookie = cookieService.getExistCookie(saveCookies,"password");
			if(!isRemPassword){//上次记住密码了，此次没有勾选记住密码，删除已保存的信息
				//删除密码的cookie
				Cookie passCookie = cookieService.deleteCookie(cookie,0,projectName);
				Cookie isCookie = cookieService.getExistCookie(saveCookies,"isRemPassword");
				//删除是否记住密码的cookie
				Cookie isDel = cookieService.deleteCookie(isCookie,0,projectName);
				response.addCookie(passCookie);
				response.addCookie(isDel);
			}else{//上次记住了，本次也记住了
				// Cookies are rewritten only when the stored value differs from the staff
				// password; equal values add nothing beyond the name cookie.
				if(!staff.getPassword().equals(cookie.getValue())){//密码变了，修改cookie
					response.addCookie(map.get("pwCookie"));
					response.addCookie(map.get("isRemCookie"));
				}
			}
		}else{//上次没有保存密码
			if(isRemPassword){//这次点了记住了
				response.addCookie(map.get("pwCookie"));
				response.addCookie(map.get("isRemCookie"));
			}
		}
	}
	
	/**
	 * Prints the encryption of a sample string and its decryption, so the round trip can be
	 * checked by hand.
	 */
	public static void main(String[] args) {
		String aa = new Base64Util().encryption("zzz");
		System.out.println(aa);
		System.out.println(new Base64Util().decryption(aa));
	}
}
