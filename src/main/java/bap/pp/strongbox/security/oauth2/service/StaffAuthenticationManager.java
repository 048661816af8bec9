/*
 * Authenticates staff by handing the principal and credentials, as strings, to StaffService.get. A
 * found staff yields an authenticated token that keeps the original principal and credentials and
 * has one authority per role with a security role name from StaffRoleService. No staff raises
 * BadCredentialsException.
 */
package bap.pp.strongbox.security.oauth2.service;

import bap.pp.core.role.domain.Role;
import bap.pp.core.role.service.StaffRoleService;
import bap.pp.core.staff.domain.Staff;
import bap.pp.core.staff.service.StaffService;
import bap.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

public class StaffAuthenticationManager implements AuthenticationManager {
	@Autowired
	private StaffService staffService;
	@Autowired
	private StaffRoleService staffRoleService;

	@Override
	public Authentication authenticate(Authentication authentication) throws AuthenticationException {
		// Both values go through toString, so a null principal or null credentials ends in
		// NullPointerException rather than a credential error.
		String username = authentication.getPrincipal().toString();
		String password = authentication.getCredentials().toString();

		Staff staff = staffService.get(username, password);
		if (staff != null) {

			Collection<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
			Collection<Role> roleCollection = staffRoleService.getRoleCollectionByStaff(staff.getId());
			for (Role role : roleCollection) {
				// Roles without a security role name are skipped, so such a staff still
				// authenticates, with fewer or no authorities.
				if (StringUtil.isNotEmpty(role.getSecurityRoleName())) {
					authorities.add(new SimpleGrantedAuthority(role.getSecurityRoleName()));
				}
			}
			// The three-argument constructor marks the token as authenticated.
			return new UsernamePasswordAuthenticationToken(authentication.getPrincipal(),
					authentication.getCredentials(), authorities);
		} else {
			throw new BadCredentialsException("bad User Credentials.");
		}
	}
}
