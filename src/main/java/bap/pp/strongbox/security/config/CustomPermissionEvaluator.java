/*
 * Answers Spring Security permission checks. The object-based hasPermission grants only the
 * menuView permission, and only when the current request's menuCode parameter equals testMenu. An
 * empty permission throws UnsupportedOperationException, and the id-based overload always throws
 * it. isAdmin separately scans the caller's authorities for ROLE_ADMIN.
 */
package bap.pp.strongbox.security.config;

import bap.core.config.util.web.CurrentInfo;
import bap.util.StringUtil;

import java.io.Serializable;

import org.springframework.security.access.PermissionEvaluator;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

public class CustomPermissionEvaluator implements PermissionEvaluator {
    @Override
    public boolean hasPermission(Authentication authentication, Object targetDomainObject, Object permission) {
        System.out.println("=====================in method permission=" + permission);
        if (StringUtil.isNotEmpty((String) permission)) {
            if (permission.equals("menuView")) {//查看菜单
                // The menu code is read from the request held by CurrentInfo, not from
                // targetDomainObject, which only appears in the error message.
                if ("testMenu".equals(CurrentInfo.getRequest().getParameter("menuCode"))) {
                    return true;
                }
            }
        } else {
            throw new UnsupportedOperationException(
                    "hasPermission not supported for Object " + targetDomainObject + " or permission " + permission);
        }
        return false;
    }

    @Override
    public boolean hasPermission(Authentication authentication, Serializable targetId, String targetType,
                                 Object permission) {
        throw new UnsupportedOperationException();
    }

    public boolean isAdmin(Authentication authentication) {
        for (GrantedAuthority authority : authentication.getAuthorities()) {
            // Each authority is compared by its toString() value, and the first exact match
            // returns true.
            if (authority.toString().equals("ROLE_ADMIN")) {
                return true;
            }
        }
        return false;
    }
}
