/*
 * Loads a staff member as a Spring Security user at login. The lookup runs only when
 * staffSecurityService.isrecordMax accepts the login name. It then fetches the staff record, turns
 * its roles' security role names into granted authorities, and wraps them together with the staff
 * in a CustomerSecurityUser. Successful loads and unknown names write business log entries under
 * codes 4 and 6.
 */
package bap.pp.strongbox.security.service;

import bap.core.logger.LoggerBox;
import bap.pp.core.role.domain.Role;
import bap.pp.core.role.service.StaffRoleService;
import bap.pp.core.staff.domain.Staff;
import bap.pp.core.staff.service.StaffService;
import bap.pp.main.login.service.StaffSecurityService;
import bap.pp.strongbox.security.config.CustomerSecurityUser;
import bap.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

@Service
public class SecurityService implements UserDetailsService {

	@Autowired
	private StaffService staffService;

	@Autowired
	private StaffRoleService staffRoleService;
	
	@Autowired
	private StaffSecurityService staffSecurityService;
	

	@Override
	public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
		
		
	
		boolean isRecordMax = staffSecurityService.isrecordMax(username);
		
		// A false result ends the lookup before any staff query runs.
		if(isRecordMax){
			Staff staff = staffService.getByLoginName(username);
			
			if (staff != null) {// 用户查询成功
				// 存储用户权限
				Collection<GrantedAuthority> auths = new ArrayList<GrantedAuthority>();
				
				
				// 获取用户的角色列表
				Collection<Role> roleCollection = staffRoleService.getRoleCollectionByStaff(staff.getId());
				// 将权限存入Collection类中，以便生成CustomerSecurityUser类的实例供spring security 校验
				Iterator<Role> iterator = roleCollection.iterator();
				while (iterator.hasNext()) {
					Role role = iterator.next();
					// Each role with a security role name adds one authority, named by it; roles without
					// one are skipped. The list keeps duplicates.
					if (StringUtil.isNotEmpty(role.getSecurityRoleName())) {
						auths.add(new SimpleGrantedAuthority(role.getSecurityRoleName()));
					}
				}
				// The user's name comes from staff.name() rather than the username argument. The
				// password is the stored value, which the authentication provider compares against
				// the submitted one.
				CustomerSecurityUser user = new CustomerSecurityUser(staff.name(), staff.getPassword(), auths);
				// The full Staff rides on the principal, so code holding the authenticated user
				// can read it without a second query.
				user.setStaff(staff);
				LoggerBox.BUSINESS_LOGGER.record("4", staff.getName() + "(" + staff.getId() + ")登录");
				return user;
				
			} else {
				LoggerBox.BUSINESS_LOGGER.record("6", "登录用户名为" + username + "的用户认证失败");
				// UsernameNotFoundException is the type Spring Security expects for a missing
				// user.
				throw new UsernameNotFoundException("登录用户名为" + username + "的用户认证失败");
			}
		}else{
			// A rejected name raises NullPointerException with message 1004 instead of
			// UsernameNotFoundException, so callers see a different exception type for this case.
			throw new NullPointerException("1004");
			
		}

	}

	
}
