/*
 * Turns an authentication failure into a redirect to /system/login, always resetting the session
 * captcha first. The redirect is chosen by exception type and by substring matches on the message
 * codes thrown by AuthenticationFilter. For bad credentials that are not code "1012", the
 * configured login error count decides whether the failure is recorded and the result shown as a
 * times parameter.
 */
package bap.pp.strongbox.security.config;

import bap.core.config.util.spring.SpringContextHolder;
import bap.core.logger.LoggerBox;
import bap.pp.core.config.item.domain.ConfigItem;
import bap.pp.main.login.service.StaffSecurityService;
import bap.util.StringUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;

/**
 * <b>function:</b>自定义登入失败处理器.
 * <p>
 * 根据失败原因重定向到登录页并带上错误码
 */
public class LoginFailHandel implements AuthenticationFailureHandler {

    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
                                        AuthenticationException exception) throws IOException, ServletException {

        // 清空验证码
        request.getSession().setAttribute("systemValidataCode", "");
        if (exception instanceof BadCredentialsException) {
            // 获取输入的用户名
            String loginName = request.getParameter("username");
            // 初始化用户安全服务
            StaffSecurityService staffSecurityService = SpringContextHolder
                    .getBean(StaffSecurityService.class);

            // This is a substring match, so any message containing "1012" takes this branch,
            // including one from the authentication manager.
            if (exception.getMessage().indexOf("1012") >= 0) {
                response.sendRedirect(request.getContextPath() + "/system/login?error=" + 1012);
                LoggerBox.EXCEPTION_LOGGER.record("\u7528\u6237\u65e0\u6548\u6216\u4e0d\u5b58\u5728");
            } else {
                // 登入用户名尝试次数
                String loginErrorTimes = ConfigItem.LoginErrorTimes.getVal();

                // 默认登录错误，密码错误
                LoggerBox.EXCEPTION_LOGGER.record("\u767b\u5f55\u8ba4\u8bc1\u5931\u8d25");
                // 配置了登录错误次数时
                if (StringUtil.isNotEmpty(loginErrorTimes)) {
                    // 记录错误并获取剩余次数
                    int lastCount = staffSecurityService.isUserCurrect(loginName, false);
                    // 剩余登入次数
                    response.sendRedirect(request.getContextPath() + "/system/login?error=" + 1004 + "&times="
                            + lastCount);
                } else {
                    // With no error count configured, the failure is not passed to isUserCurrect
                    // at all.
                    response.sendRedirect(request.getContextPath() + "/system/login?error=" + 1010);

                }
            }

        } else if (exception instanceof AuthenticationServiceException
                && exception.getMessage().indexOf("1003") >= 0) {// 验证码错误
            LoggerBox.EXCEPTION_LOGGER.record(exception.getMessage());
            response.sendRedirect(request.getContextPath() + "/system/login?error=" + 1003);
        } else if (exception instanceof AuthenticationServiceException
                && exception.getMessage().indexOf("1005") >= 0) {// 登录错误次数用完
            LoggerBox.EXCEPTION_LOGGER.record(exception.getMessage());
            response.sendRedirect(request.getContextPath() + "/system/login?error=" + 1005);
        } else if (exception instanceof AuthenticationServiceException
                && exception.getMessage().indexOf("login") >= 0) {
            response.sendRedirect(request.getContextPath() + "/system/login");
        } else {// 其他认证失败
            // Any other exception type also ends here.
            response.sendRedirect(request.getContextPath() + "/system/login?error=" + 1001);
        }
    }

}
