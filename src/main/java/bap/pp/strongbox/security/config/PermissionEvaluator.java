/*
 * Implements Spring Security's permission evaluator for expression checks. The object-based form
 * grants only "menuView", and only when the current request's menuCode parameter is "testMenu".
 * Other non-empty permissions are denied, and an empty permission throws. The id-based form always
 * throws. isAdmin looks for a "ROLE_ADMIN" authority.
 */
package bap.pp.strongbox.security.config;

import bap.core.config.util.web.CurrentInfo;
import bap.util.StringUtil;

import java.io.Serializable;
import java.util.Collection;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

/**
 * 自定义授权
 *
 */
public class PermissionEvaluator implements org.springframework.security.access.PermissionEvaluator {

    public boolean hasPermission(Authentication authentication, Object targetDomainObject, Object permission) {
        System.out.println("=====================in method permission=" + permission);

        // The cast means a permission that is not a String throws ClassCastException.
        if (StringUtil.isNotEmpty((String) permission)) {
            if (permission.equals("menuView")) {
                // The decision uses the current request's parameter, not the authentication or the
                // target object.
                String menuCode = CurrentInfo.getRequest().getParameter("menuCode");
                if ("testMenu".equals(menuCode)) {
                    return true;
                }
            }
            return false;
        } else {
            throw new UnsupportedOperationException("hasPermission not supported for Object "
                    + targetDomainObject + " or permission " + permission);
        }
    }

    public boolean hasPermission(Authentication authentication, Serializable targetId, String targetType,
                                 Object permission) {
        // Every id-based permission expression fails with this exception.
        throw new UnsupportedOperationException();
    }

    public boolean isAdmin(Authentication authentication) {
        Collection<? extends GrantedAuthority> list = authentication.getAuthorities();
        for (GrantedAuthority grant : list) {
            // Authorities are compared by their toString value, exactly and case-sensitively.
            if (grant.toString().equals("ROLE_ADMIN")) {
                return true;
            }
        }
        return false;
    }

}
