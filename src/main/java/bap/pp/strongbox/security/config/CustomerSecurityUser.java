/*
 * Spring Security user that carries the logged-in Staff object alongside the username, password
 * and authorities held by the parent class.
 */
package bap.pp.strongbox.security.config;

import bap.pp.core.staff.domain.Staff;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

/**
 * 登录用户，带有登录人员对象
 */
public class CustomerSecurityUser extends User {

	/**
	 * The constructor does not set this; it stays null until setStaff is called after
	 * construction.
	 */
	private Staff staff;

	public CustomerSecurityUser(String username, String password, Collection<? extends GrantedAuthority> authorities) {
		super(username, password, authorities);
	}

	public Staff getStaff() {
		return staff;
	}

	public void setStaff(Staff staff) {
		this.staff = staff;
	}
}
