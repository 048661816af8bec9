/*
 * Loads a staff member for Spring Security login by username. When
 * staffSecurityService.isrecordMax returns true, the staff record is fetched, the non-empty
 * security role names of its roles become granted authorities, and a CustomerSecurityUser carrying
 * the Staff entity is returned. An unknown username is logged and rejected with
 * UsernameNotFoundException. A false isrecordMax result ends the call with a NullPointerException
 * whose message is "1004".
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

/**
 * 登录验证-从业人员
 */
@Service
public class StaffUserDetailsService implements UserDetailsService {
    @Autowired
    private StaffService staffService;
    @Autowired
    private StaffRoleService staffRoleService;

    @Autowired
    private StaffSecurityService staffSecurityService;
    /**
     * Locates the user based on the username.
     *
     * @param username the username identifying the user whose data is required.
     * @return a fully populated user record (never <code>null</code>)
     * @throws UsernameNotFoundException if the user could not be found
     */
    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        //是否超登录次数锁定
         if (this.staffSecurityService.isrecordMax(username)) {
        // The lookup runs only inside the isrecordMax branch, so a false result goes straight to
        // the final throw without querying staff.
        Staff staff = staffService.getByLoginName(username);
        if (staff != null) {
            Collection<GrantedAuthority> grantedAuths =new ArrayList<GrantedAuthority>();
            //获得当前登录角色集合， 把角色
            Collection<Role> roleCollection = staffRoleService.getRoleCollectionByStaff(staff.getId());
            for (Role role :roleCollection){
                // Roles with an empty security role name are skipped, so a staff member who has
                // only such roles still loads, with an empty authority collection.
                if (StringUtil.isNotEmpty(role.getSecurityRoleName())) {
                    grantedAuths.add(new SimpleGrantedAuthority(role.getSecurityRoleName()));
                }
            }
            CustomerSecurityUser userDetails = new CustomerSecurityUser(staff.getLoginName(), staff.getPassword(),grantedAuths);
            // The Staff entity is attached so that later code, such as the online-session listing,
            // can read name, duty and sex from the principal.
            userDetails.setStaff(staff);
            // Success is logged when the details are loaded, which is before Spring compares the
            // password.
            LoggerBox.BUSINESS_LOGGER.record("4",staff.getName() + "(" + staff.getId() + ")登录");

            return userDetails;
        }
        LoggerBox.BUSINESS_LOGGER.record("6","登录用户名为" + username + "的用户认证失败");
        throw new UsernameNotFoundException("登录用户名为" + username + "的用户认证失败");
         }
         throw new NullPointerException("1004");

    }
}
