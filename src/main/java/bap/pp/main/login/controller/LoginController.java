/*
 * Serves the login-related pages under /system: the login form, or a registration page when the
 * licence check fails, plus logout, the password pages, a numeric captcha image, the post-login
 * main page with top-level menus, and an error page chooser. Services are injected by Spring. The
 * login view is filled from cookie data and the main page from the authenticated principal, while
 * the captcha method stores its code in the session under systemValidataCode.
 */
package bap.pp.main.login.controller;

import bap.core.aspect.log.SignInAndOut;
import bap.core.controller.BaseController;
import bap.core.serial.CheckProduct;
import bap.pp.main.login.service.CookieService;
import bap.pp.main.login.service.LoginExtenderService;
import bap.pp.strongbox.license.service.LicenseService;
import bap.pp.strongbox.security.config.CustomerSecurityUser;
import bap.pp.strongbox.resource.service.ResourceService;
import bap.util.StringUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.imageio.ImageIO;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.json.JSONArray;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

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
	private LicenseService licenceService;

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
		// Request attributes prefixed with # describe this request: #req_method holds the raw
		// method, and #access_path holds the path matched with mode 1 here, falling back to the
		// path after the context, such as /system/login.
		request.setAttribute("#is_pass", true);
		String accessPath = request.getRequestURI();
		accessPath = accessPath.substring( request.getContextPath().length() );
		String httpMethod = request.getMethod();
		request.setAttribute("#req_method", httpMethod);

		accessPath = resourceService.findMatchingPath(accessPath, httpMethod, 1);
		if(StringUtil.isNotEmpty(accessPath))
			request.setAttribute("#access_path", accessPath);
		else
			request.setAttribute("#access_path", request.getRequestURI().substring( request.getContextPath().length() ));

		// 核心包完好且产品检查确认已注册才算已注册
		if(licenceService.iscoreWork()&&CheckProduct.isRegistered()){
			Cookie[] allCookie=request.getCookies();
			// The remembered user name, password and remember flag come from the request cookies;
			// getCookies returns null when none were sent, and that value is passed on as is.
			Map<String,Object> cookieData = cookieService.getUser(allCookie);

			map.put("userName", cookieData.get("userName"));
			map.put("password", cookieData.get("password"));
			map.put("isRemPassword", cookieData.get("isRemPassword"));

			return "/base/login";
		} else {
			// Unregistered installs get the registration page, with the serial and the licence
			// check result, instead of the login form.
			map.put("registerSerail",licenceService.getSerial());
			map.put("result",licenceService.checkResult());
			return "/base/sysRegister";
		}
	}

	/**
	 * 系统登出接口
	 */
	@RequestMapping(value="/loginout",method=RequestMethod.GET)
	public String loginOut(HttpServletRequest request,HttpServletResponse response){
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		// Sign-out is recorded and Spring Security's logout handler is run only when an
		// authentication exists; either way the login view is returned.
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

	// 登录成功处理器要求修改密码时跳转到 /system/modifyPwd/{Base64登录名}
	@RequestMapping(value={"/modifyPwd","/modifyPwd/**"},method=RequestMethod.GET)
	public String modifyPwd(){
		return "/base/modifyPwd";
	}

	/**
	 * 登录验证码图片，验证码存入session的systemValidataCode
	 */
	@RequestMapping(value="/validCode",method=RequestMethod.GET)
	public void validCode(HttpSession session,HttpServletResponse response) throws IOException{
		// nextInt(9000) yields 0 to 8999, so the code always has four digits, 1000 to 9999, and it
		// is stored in the session before the image is drawn.
		String code = String.valueOf(1000 + new SecureRandom().nextInt(9000));
		session.setAttribute("systemValidataCode", code);
		BufferedImage image = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 80, 30);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
		g.drawString(code, 14, 23);
		g.dispose();
		// no-store keeps browsers from reusing an old image whose code no longer matches the
		// session.
		response.setHeader("Cache-Control", "no-store");
		response.setContentType("image/png");
		ImageIO.write(image, "png", response.getOutputStream());
	}

	/**
	 * 登录后的系统页面：当前人员的顶级菜单（子菜单由菜单权限的懒加载树取得）
	 */
	@RequestMapping(value="",method=RequestMethod.GET)
	public String system(Map<String,Object> map){
		// The principal must be a CustomerSecurityUser or the cast fails; the menu result is
		// turned into plain Java lists and maps through JSONArray.toList for the view.
		CustomerSecurityUser user = (CustomerSecurityUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		map.put("staff", user.getStaff());
		map.put("menus", new JSONArray(resourceService.getPermissionLazyTree(user.getStaff(), null)).toList());
		return "/base/system";
	}

	/**
	 * 错误页面：err=1011 无权访问，其余（如1002 会话失效）为错误页
	 */
	@RequestMapping(value="/err",method=RequestMethod.GET)
	public String err(@RequestParam(value="err",required=false) String err,Map<String,Object> map){
		map.put("err", err);
		// Calling equals on the literal keeps a missing err parameter from throwing: null and
		// every code other than 1011 give the generic error view.
		return "1011".equals(err) ? "/base/403" : "/base/err";
	}

}
