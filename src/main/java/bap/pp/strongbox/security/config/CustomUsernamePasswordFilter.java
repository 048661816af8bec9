/*
 * Turns a login request into an authentication attempt. It reads the username and password and
 * lets loginExtendService substitute its own values. The password is encrypted with the security
 * bean unless hasOpenId is true, and the submitted validCode is checked against the session's
 * systemValidataCode. With a matching code, phone logins take their password from the staff record
 * found by mobile number. The account must then exist by login name and isrecordMax must return
 * true before the AuthenticationManager is called. Every other path throws an
 * AuthenticationException whose message is a short code.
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

import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

public class CustomUsernamePasswordFilter extends UsernamePasswordAuthenticationFilter {
    /**
     * Both services are fetched from the Spring context when the filter is constructed, so the
     * context must already be available then.
     */
    private StaffSecurityService staffSecurityService = SpringContextHolder.getBean(StaffSecurityService.class);
    private LoginExtenderService loginExtenderService = SpringContextHolder.getBean("loginExtendService");

    /**
     * Nothing in this class changes the flag, so non-POST requests are rejected.
     */
    private boolean postOnly = true;
    private Authentication lastAuthentication;

    /**
     * 使用请求来验证用户。
     */
    public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response)
            throws AuthenticationException {
        String username, password;
        if (postOnly && !request.getMethod().equals("POST")) {
            throw new AuthenticationServiceException(
                    "Authentication method not supported: " + request.getMethod());
        }
        String loginType = request.getParameter("loginType");
        boolean hasOpenId = false;
        try {
            if (StringUtil.isNotEmpty(request.getParameter("hasOpenId"))) {
                // Any value other than a case-insensitive "true" parses to false.
                hasOpenId = Boolean.parseBoolean(request.getParameter("hasOpenId"));
            }
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("登录参数类型转换异常", e);
        }
        //拿用户名、密码
        username = obtainUsername(request);
        password = obtainPassword(request);
        //由扩展服务校验用户，返回的用户信息覆盖用户名、密码
        Staff staff = loginExtenderService.customerStaffValid(request, username, password);
        // A non-null staff replaces both values, and its password is then encrypted below like a
        // typed one unless hasOpenId is set.
        if (staff != null) {
            username = staff.getLoginName();
            password = staff.getPassword();
        }

        if (username == null) {
            username = "";
        }
        if (password == null) {
            password = "";
        } else if (!hasOpenId) {
            ISecurity iSecurity = SpringContextHolder.getBean("security");
            password = iSecurity.encryption(password);
        }
        String validCode = request.getParameter("validCode") == null ? "" : request.getParameter("validCode");
        //去除用户名、验证码的首尾空格
        username = username.trim();
        validCode = validCode.trim();
        String systemValidCode = (String) (request.getSession().getAttribute("systemValidataCode"));
        // Both codes must be non-empty and exactly equal. For example, " ab12 " trims to "ab12"
        // and matches a session value of "ab12", while an empty session value never matches.
        if (StringUtil.isNotEmpty(validCode) && StringUtil.isNotEmpty(systemValidCode) && validCode.equals(systemValidCode)) {
            if (StringUtil.isNotEmpty(loginType) && (loginType.equals("phone") || loginType.equals("simplePhone"))) {
                //phone
                BaseDao baseDao = SpringContextHolder.getBean(BaseDao.class);
                // For phone logins the trimmed username is treated as a mobile number. The first
                // non-deleted match supplies its stored password, replacing the submitted one.
                List list = baseDao.findByHql(CacheContract.CACHEABLE, "from Staff where mobile=? and deleted=0", new Object[]{username});
                if (list == null || list.size() <= 0) {
                    LoggerBox.BUSINESS_LOGGER.record("6", username + "用户不存在");
                    throw new BadCredentialsException("用户不存在");
                } else {
                    password = ((Staff) list.get(0)).getPassword();
                }
            }
            boolean isrecordMax = staffSecurityService.isrecordMax(username);

            boolean isUserExist;
            StaffService staffService = SpringContextHolder.getBean("staffService");
            // The lookup uses the username as a login name, including on the phone path.
            Staff loginStaff = staffService.getByLoginName(username);
            if (loginStaff != null) {
                isUserExist = true;
            } else {
                isUserExist = false;
            }

            if (isUserExist) {
                if (isrecordMax) {
                    UsernamePasswordAuthenticationToken authRequest = new UsernamePasswordAuthenticationToken(username, password);
                    setDetails(request, authRequest);
                    // This is the only branch that delegates to the AuthenticationManager;
                    // setDetails first attaches the request details to the token.
                    return getAuthenticationManager().authenticate(authRequest);
                } else {
                    //次数用完
                    LoggerBox.BUSINESS_LOGGER.record("6", username + "登录错误次数用完");
                    throw new AuthenticationServiceException("1005");
                }
            } else {
                //用户不存在
                LoggerBox.BUSINESS_LOGGER.record("6", username + "用户不存在");
                throw new BadCredentialsException("1012");
            }
        } else {
            // When the codes do not match and nothing was entered, the message is "login"; any
            // other mismatch is logged and ends with "1003".
            if (StringUtil.isBlank(username) && StringUtil.isBlank(password) && StringUtil.isBlank(validCode)) {
                //未填写任何登录信息
                throw new AuthenticationServiceException("login");
            } else {
                LoggerBox.BUSINESS_LOGGER.record("6", username + "验证码校验异常");
                // The session code is cleared only for a non-empty loginType other than phone or
                // simplePhone, so an absent loginType leaves it in place.
                if (StringUtil.isNotEmpty(loginType) && !loginType.equals("phone") && !loginType.equals("simplePhone")) {
                    request.getSession().setAttribute("systemValidataCode", "");
                }
                throw new AuthenticationServiceException("1003");
            }
        }
    }
}
