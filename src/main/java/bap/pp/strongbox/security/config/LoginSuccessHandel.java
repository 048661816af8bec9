/*
 * Finishes a successful login: it resets the captcha, calls isUserCurrect with true, and then
 * decides where the user is sent. Staff who must change their password, either by flag or because
 * the configured time limit has passed, go to /system/modifyPwd before any sign-in record or
 * cookies are written. Otherwise the "administrator" login, or any staff with at least one menu,
 * is signed in, gets remember-me cookies, and is redirected to the extender's URL or /system.
 * Staff with no menus are logged out and sent back with error 1011.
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
import bap.pp.strongbox.resource.domain.Resource;
import bap.util.StringUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;

/**
 * 登入成功的处理
 * <p>
 * 判断有没有权限并重定向
 */
public class LoginSuccessHandel implements AuthenticationSuccessHandler {

    /**
     * These collaborators come from the Spring context when the handler is constructed.
     */
    private StaffSecurityService staffSecurity = SpringContextHolder
            .getBean(StaffSecurityService.class);
    private LoginExtenderService loginExtendService = SpringContextHolder
            .getBean("loginExtendService");

    private ResourcePermissionService permissionService = SpringContextHolder
            .getBean(ResourcePermissionService.class);

    private SignInAndOut signInAndOutImpl = SpringContextHolder.getBean(SignInAndOut.class);

    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
                                        Authentication authentication) throws IOException, ServletException {

        // 未通过验证(无用户信息)
        if (StringUtil.isEmpty(authentication.getName()) || authentication.getName().equals("anonymousUser")) {
            // Returns without writing any redirect when there is no real user name.
            return;
        }

        // The principal must be a CustomerSecurityUser, or this cast throws.
        CustomerSecurityUser custom = (CustomerSecurityUser) authentication.getPrincipal();
        Staff staff = custom.getStaff();

        // 清空验证码
        request.getSession().setAttribute("systemValidataCode", "");
        // isUserCurrect is called with true on every authenticated login, before the
        // password-change checks below.
        StaffSecurityService staffSecurityService = SpringContextHolder
                .getBean(StaffSecurityService.class);
        // 更新用户错误次数
        staffSecurityService.isUserCurrect(staff.getLoginName(), true);

        // 强制！必须修改密码才能登录
        if (staff.getIsModifyPassword()) {
            // A flagged staff is redirected without signIn, cookies or the extender call.
            LoggerBox.BUSINESS_LOGGER.record("6", "\u767b\u5f55\u540d\u4e3a" + staff.getLoginName() + "\u7684\u7528\u6237\u88ab\u5f3a\u5236\u8981\u6c42\u4fee\u6539\u5bc6\u7801");
            response.sendRedirect(request.getContextPath() + "/system/modifyPwd");
            return;
        }
        Object timeLimit = ConfigItem.TimeLimit.getVal();
        if (timeLimit != null && timeLimit.toString().trim().length() > 0) {
            // The check only runs when TimeLimit is non-blank, and a true result forces the same
            // password-change redirect.
            boolean isOver = staffSecurity.checkPwValidity(staff, timeLimit.toString(), false);
            if (isOver) {
                LoggerBox.BUSINESS_LOGGER.record("6", "\u767b\u5f55\u540d\u4e3a" + staff.getLoginName() + "\u7684\u7528\u6237\u88ab\u5f3a\u5236\u8981\u6c42\u4fee\u6539\u5bc6\u7801");
                response.sendRedirect(request.getContextPath() + "/system/modifyPwd");
                return;
            }

        }
        // Only the exact login name "administrator" skips the menu permission check.
        boolean isAdmin = "administrator".equals(staff.getLoginName());// 判断是否为超级用户

        if (isAdmin) {// 如果是超级用户
            signInAndOutImpl.signIn(true);
            rememberMe(request, response, staff);
            // 登入扩张调用
            String redirectUrl = loginExtendService.validationSuccess(request, response, staff);

            // A non-empty extender URL is appended to the context path: with context "/app" and
            // "/home" the redirect is "/app/home".
            if (StringUtil.isEmpty(redirectUrl)) {
                response.sendRedirect(request.getContextPath() + "/system");
            } else {
                response.sendRedirect(request.getContextPath() + redirectUrl);
            }
        } else {
            // 获取菜单资源
            List<Resource> menus = permissionService.getMenus(staff, null);
            // A null or empty menu list counts as no permission.
            if (menus != null && menus.size() > 0) {// 有权限
                signInAndOutImpl.signIn(true);
                rememberMe(request, response, staff);
                // 登入扩张调用
                String redirectUrl = loginExtendService.validationSuccess(request, response, staff);
                if (StringUtil.isEmpty(redirectUrl)) {
                    response.sendRedirect(request.getContextPath() + "/system");
                } else {
                    response.sendRedirect(request.getContextPath() + redirectUrl);
                }
            } else {// 无权限
                SecurityContextLogoutHandler handle = new SecurityContextLogoutHandler();
                // The authentication is cleared before the redirect, so a user with no menus is
                // not left logged in.
                handle.logout(request, response, authentication);
                response.sendRedirect(request.getContextPath() + "/system/login?error=" + 1011);
            }
        }

    }

    /**
     * 记住我功能
     *
     * @param request  http请求的request对象
     * @param response http请求的response对象
     * @param staff    用户对象
     */
    private void rememberMe(HttpServletRequest request, HttpServletResponse response, Staff staff) {
        /**
         * 保存或删除用户信息
         */
        boolean isRemPassword = false;
        // Only the exact value "on" turns password remembering on.
        String rember = request.getParameter("remember-me");
        if (StringUtil.isNotEmpty(rember) && rember.equals("on")) {
            isRemPassword = true;
        }

        CookieService cookieService = SpringContextHolder.getBean(CookieService.class);
        Cookie[] cookies = request.getCookies();
        String context = request.getContextPath();
        // Three cookies are prepared here (name, password and remember flag), but only the name
        // cookie is always sent back.
        Map<String, Cookie> cookieMap = cookieService.getCookie(staff, context, isRemPassword);
        Map<String, String> userMap = cookieService.getUser(cookies);
        response.addCookie(cookieMap.get("nameCookie"));
        // The previous choice comes from the request's cookies, and a missing flag becomes false
        // through Boolean.valueOf.
        boolean oldIsRemPassword = Boolean.valueOf(userMap.get("isRemPassword"));
        if (oldIsRemPassword) {
            Cookie existPwCookie = cookieService.getExistCookie(cookies, "password");
            if (!isRemPassword) {// 删除密码

                // Switching remembering off replaces both the password cookie and the flag cookie
                // through deleteCookie with 0.
                response.addCookie(cookieService.deleteCookie(existPwCookie, 0, context));
                response.addCookie(cookieService.deleteCookie(
                        cookieService.getExistCookie(cookies, "isRemPassword"), 0,
                        context));
            } else {
                String oldPassword = existPwCookie.getValue();
                // When remembering stays on, the password and flag cookies are only rewritten if
                // the staff's password differs from the stored cookie value.
                if (!staff.getPassword().equals(oldPassword)) {
                    response.addCookie(cookieMap.get("pwCookie"));
                    response.addCookie(cookieMap.get("isRemCookie"));
                }
            }
        } else {
            // If remembering was off before and off now, only the name cookie is written.
            if (isRemPassword) {
                response.addCookie(cookieMap.get("pwCookie"));
                response.addCookie(cookieMap.get("isRemCookie"));
            }
        }
    }

}
