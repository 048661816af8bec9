/*
 * Stand-in for the maker's platform class bap.core.aspect.log.SignInAndOut (not part of this
 * repository): records sign-in and sign-out in the business log.
 */
package bap.core.aspect.log;

import bap.core.config.util.web.CurrentInfo;
import bap.core.logger.LoggerBox;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * 登录、登出记录
 */
@Component("signInAndOutImpl")
public class SignInAndOut {

	/**
	 * 记录当前用户登录
	 * @param args 调用方的附加参数，原样记入日志
	 */
	public void signIn(Object... args) {
		LoggerBox.BUSINESS_LOGGER.record("登录", describe(args));
	}

	/**
	 * 记录当前用户登出（须在清除安全上下文之前调用）
	 * @param args 调用方的附加参数，原样记入日志
	 */
	public void signOut(Object... args) {
		LoggerBox.BUSINESS_LOGGER.record("登出", describe(args));
	}

	private String describe(Object[] args) {
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		HttpServletRequest request = CurrentInfo.getRequest();
		return "用户:" + (auth == null ? "" : auth.getName())
				+ ",地址:" + (request == null ? "" : request.getRemoteAddr())
				+ ",参数:" + Arrays.toString(args);
	}
}
