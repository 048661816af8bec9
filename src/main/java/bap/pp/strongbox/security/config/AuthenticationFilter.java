/*
 * Authenticates a login form post by checking a session captcha, optionally resolving a phone
 * login to a staff record, and then handing a username/password token to the authentication
 * manager. The credentials may first be replaced by the login extender, and the password is
 * encrypted before any check. Every failure is thrown as an AuthenticationException whose message
 * carries a code ("1003", "1005", "1012" or "login"), and LoginFailHandel turns that message into
 * a redirect. The captcha is read from the session attribute "systemValidataCode", which both
 * login handlers reset to "" after each attempt.
 */
package bap.pp.strongbox.security.config;

import bap.core.config.util.spring.SpringContextHolder;
import bap.core.dao.BaseDao;
import bap.core.dao.cache.CacheContract;
import bap.core.logger.LoggerBox;
import bap.pp.core.staff.domain.Staff;
import bap.pp.core.staff.service.StaffService;
import bap.pp.main.login.service.LoginExtenderService;
import bap.pp.main.login.service.StaffSecurityService;
import bap.util.StringUtil;
import bap.util.security.ISecurity;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/**
 * <b>function:</b>自定义验证过滤器.
 * <p>
 * 封装安全信息为token，获取认证信息
 *
 */

public class AuthenticationFilter extends UsernamePasswordAuthenticationFilter {

    /**
     * Both services are looked up from the Spring context while the filter is being constructed,
     * so the context must already be running when this filter is created.
     */
    private StaffSecurityService staffSecurityService = SpringContextHolder
            .getBean(StaffSecurityService.class);
    private LoginExtenderService loginExtender = SpringContextHolder
            .getBean("loginExtendService");
    /**
     * This private field is separate from the superclass's own post-only setting, so calling the
     * inherited setter does not change it, and here it stays true.
     */
    private boolean postOnly = true;

    private Authentication authentication;

    public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response) throws AuthenticationException {
        // 判断是否使用post请求
        if (postOnly && !request.getMethod().equals("POST")) {
            throw new AuthenticationServiceException("Authentication method not supported: " + request.getMethod());
        }
        String loginType = request.getParameter("loginType");
        String username, password;
        username = obtainUsername(request);
        password = obtainPassword(request);
        // The extender may return a staff whose login name and password replace the submitted
        // values; that replacement password is also encrypted below.
        Staff customStaff = loginExtender.customerStaffValid(request, username, password);
        if(customStaff!=null){
            username = customStaff.getLoginName();
            password = customStaff.getPassword();
        }

        if (username == null) {
            username = "";
        }

        if (password == null) {
            password = "";
        } else {
            // The token built later carries this encrypted form, not the raw input.
            ISecurity sec = SpringContextHolder.getBean("security");
            password = sec.encryption(password);
        }

        //获取验证码
        String validCode = request.getParameter("validCode") == null ? "" : request.getParameter("validCode");
        //去掉首尾空格
        username = username.trim();
        validCode = validCode.trim();
        String sessionCode = (String) request.getSession().getAttribute("systemValidataCode");// 生成的验证码
        // The captcha passes only when both values are non-empty and equal: input "AB12" with
        // session "AB12" passes, but a session value already reset to "" fails even for a correct
        // input, so each captcha works for one attempt.
        if (StringUtil.isNotEmpty(validCode) && StringUtil.isNotEmpty(sessionCode) && validCode.equals(sessionCode)) {
            // For phone logins the username is treated as a mobile number, and the first
            // non-deleted staff with that mobile supplies the stored password, overriding the
            // encrypted input.
            if (StringUtil.isNotEmpty(loginType) && (loginType.equals("phone") || loginType.equals("simplePhone"))) {
                BaseDao baseDao = SpringContextHolder.getBean(BaseDao.class);
                List<Staff> staffs = baseDao.findByHql(CacheContract.CACHEABLE,
                        "from Staff where mobile=? and deleted=0", new Object[]{username});
                if (staffs != null && staffs.size() > 0) {
                    password = staffs.get(0).getPassword();
                } else {
                    LoggerBox.BUSINESS_LOGGER.record("6", username + "\u7528\u6237\u4e0d\u5b58\u5728");
                    throw new BadCredentialsException("\u7528\u6237\u4e0d\u5b58\u5728");
                }
            }
            // This result is only used when a staff with this login name exists.
            boolean isrecordMax = staffSecurityService.isrecordMax(username);

            StaffService staffService = SpringContextHolder.getBean("staffService");
            Staff loginStaff = staffService.getByLoginName(username);
            if (loginStaff != null) {
                if (isrecordMax) {
                    UsernamePasswordAuthenticationToken authRequest = new UsernamePasswordAuthenticationToken(username,
                            password);

                    // Allow subclasses to set the "details" property
                    setDetails(request, authRequest);
                    return this.getAuthenticationManager().authenticate(authRequest);
                } else {
                    LoggerBox.BUSINESS_LOGGER.record("6", username + "\u767b\u5f55\u9519\u8bef\u6b21\u6570\u7528\u5b8c");
                    // LoginFailHandel matches "1005" by substring and redirects with that error
                    // code.
                    throw new AuthenticationServiceException("1005");
                }
            } else {
                LoggerBox.BUSINESS_LOGGER.record("6", username + "\u7528\u6237\u4e0d\u5b58\u5728");
                // This is a BadCredentialsException, so the failure handler's "1012" branch
                // handles it rather than the error-count branch.
                throw new BadCredentialsException("1012");
            }
        } else {
            // 验证码、登录账号、登录密码均为空时返回登录页
            if ((StringUtil.isBlank(username) && StringUtil.isBlank(password)) && (StringUtil.isBlank(validCode))) {
                // The "login" message makes the failure handler redirect to the plain login page
                // with no error parameter.
                throw new AuthenticationServiceException("login");
            } else {
                LoggerBox.BUSINESS_LOGGER.record("6", username + "\u9a8c\u8bc1\u7801\u6821\u9a8c\u5f02\u5e38");
                // The session captcha is only reset here for a non-empty, non-phone loginType;
                // with loginType null nothing is reset here, though the failure handler resets it
                // anyway.
                if (StringUtil.isNotEmpty(loginType) && !loginType.equals("phone")
                        && !loginType.equals("simplePhone")) {
                    HttpSession session = request.getSession();
                    session.setAttribute("systemValidataCode", "");
                }

                throw new AuthenticationServiceException("1003");
            }
        }
    }

}
