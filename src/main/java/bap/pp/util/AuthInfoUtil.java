/*
 * Reads the current user from the thread's Spring Security context. getStaff returns the Staff
 * carried by a CustomerSecurityUser principal, and getStaffID builds on it. Both give null when
 * there is no authentication or the principal is of another type.
 */
package bap.pp.util;

import bap.pp.core.staff.domain.Staff;
import bap.pp.strongbox.security.config.CustomerSecurityUser;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * 当前登录人员信息（取自Spring Security上下文）
 */
public class AuthInfoUtil {

	/**
	 * 当前登录人员，未登录或非人员登录（如客户端令牌）时为null
	 */
	public static Staff getStaff() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication != null && authentication.getPrincipal() instanceof CustomerSecurityUser) {
			return ((CustomerSecurityUser) authentication.getPrincipal()).getStaff();
		}
		return null;
	}

	/**
	 * 当前登录人员ID，未登录时为null
	 */
	public static String getStaffID() {
		Staff staff = getStaff();
		return staff == null ? null : staff.getId();
	}
}
