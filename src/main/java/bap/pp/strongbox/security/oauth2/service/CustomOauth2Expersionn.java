/*
 * Decides whether the current caller may reach the requested URI and records the outcome and
 * request details as request attributes for later logging. isPass lets the token endpoint through,
 * then splits OAuth2 authentications by the kind of user authentication inside them (password,
 * refresh_token, or none for client credentials). Each kind goes through client status and IP
 * checks, then a per-client permission row with a time window and visit limit; the two user kinds
 * fall back to staff resource permissions. Other authentications go to
 * WebSecurityPermissionEvaluator, and noFilterMatch only records path and method and returns true.
 * Both public methods build the resource mapping cache first when the servlet context has no
 * "mapping" attribute.
 */
package bap.pp.strongbox.security.oauth2.service;

import bap.core.config.util.spring.SpringContextHolder;
import bap.core.config.util.web.ServletContextHolder;
import bap.core.dao.BaseDao;
import bap.core.logger.LoggerBox;
import bap.pp.core.staff.domain.Staff;
import bap.pp.core.staff.service.StaffService;
import bap.pp.strongbox.client.domain.ClientDetail;
import bap.pp.strongbox.permission.service.ResourcePermissionService;
import bap.pp.strongbox.permission.domain.ClientPermission;
import bap.pp.strongbox.resource.service.ResourceService;
import bap.pp.strongbox.resource.domain.Resource;
import bap.pp.strongbox.security.config.CustomerSecurityUser;
import bap.pp.strongbox.security.oauth2.OAuth2ClientAuthenticationFilter;
import bap.pp.strongbox.security.oauth2.domain.OauthAccessLog;
import bap.pp.strongbox.security.service.WebSecurityPermissionEvaluator;
import bap.util.DateUtil;
import bap.util.StringUtil;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;
import org.springframework.util.CollectionUtils;

/**
 * Web权限过滤器
 */

public class CustomOauth2Expersionn {

    /**
     * Collaborators are looked up from the Spring context when an instance is created rather than
     * injected, so instances can only be built once that context is available.
     */
    private ResourceService resourceService  = SpringContextHolder.getBean(ResourceService.class);
    private LogHandler logHandel;
    private ResourcePermissionService resourcePermissionService = SpringContextHolder.getBean(ResourcePermissionService.class);
    private BaseDao baseDao = SpringContextHolder.getBean(BaseDao.class);
    /**
     * Resolves the LogHandler that isPass uses both for visit-limit checks and for saving the
     * access log in its finally block.
     */
    public CustomOauth2Expersionn(Authentication authentication){
        logHandel = SpringContextHolder.getBean(LogHandler.class);
    }


    /**
     * 鉴权。
     *
     * @param authentication 当前登录用户信息
     * @param request        http请求
     * @return 权限验证通过返回true，否则返回false
     */
    public boolean isPass(Authentication authentication, HttpServletRequest request) {
        try {
            // The mapping cache is built lazily on first use, before any findResource or
            // findMatchingPath lookup below.
            if (ServletContextHolder.getServletContext().getAttribute("mapping") == null) {
                resourceService.initMappingCache();
            }
            // Strips the context path, so a URI "/app/rest/x" under context path "/app" becomes
            // "/rest/x".
            String access_uri = request.getRequestURI().substring(request.getContextPath().length());
            String access_method = request.getMethod();
            // The token endpoint passes before any client checks, and sets no oauth2_grantType, so
            // the finally block writes no access log for it.
            if ("/rest/system/token".equals(access_uri) && "POST".equals(access_method)) {
                request.setAttribute("#req_start", System.currentTimeMillis());
                request.setAttribute("#req_method", access_method);
                request.setAttribute("#access_path", access_uri);
                request.setAttribute("#is_pass", true);
                return true;
            }
            if (authentication instanceof OAuth2Authentication) {
                request.setAttribute("#req_start", System.currentTimeMillis());
                request.setAttribute("#req_method", access_method);
                // Normalizes access_uri to the stored resource path: an exact resource wins,
                // otherwise a matching pattern path, otherwise the raw URI stays. The permission
                // queries below compare r.path against this value.
                Resource resource = resourceService.findResource(access_uri, access_method);
                if (resource == null) {//未匹配到资源时，尝试查找对应的资源路径
                    String path = resourceService.findMatchingPath(access_uri, access_method, 0);
                    if (StringUtil.isNotEmpty(path)) {
                        access_uri = path;
                    }
                } else {
                    access_uri = resource.getPath();
                }
                request.setAttribute("#access_path", access_uri);
                //密码模式
                if (((OAuth2Authentication) authentication).getUserAuthentication()!= null
                        &&((OAuth2Authentication) authentication).getUserAuthentication()  instanceof UsernamePasswordAuthenticationToken) {
                    // Once oauth2_grantType is set, the finally block saves an access log on every
                    // exit, whether the request is allowed, denied or fails.
                    request.setAttribute("oauth2_grantType", "password");
                    String clientName = ((OAuth2Authentication) authentication).getOAuth2Request().getClientId();//获取clientId
                    request.setAttribute("oauth2_account", clientName);
                    // If no client has this name, clientDetail is null and checkClientIp throws;
                    // the catch block then logs it and the method denies.
                    ClientDetail clientDetail = (ClientDetail)baseDao.getUniqueResultByHql("from ClientDetail where clientName=?", new Object[]{clientName});

                    if (!checkClientIp(request, clientDetail)) {
                        return false;
                    }
                    // In the password grant the principal is read directly as the login name
                    // String.
                    String loginName = (String) authentication.getPrincipal();
                    request.setAttribute("oauth2_loginName", loginName);
                    // Loads the client's permission on an active (type 1) resource with this path
                    // and HTTP method; only the first row is used.
                    List<Map> permissionRows = baseDao.findBySql2Map("SELECT cp.id,cp.visitlimit,cp.validTimeEnd validtimeend,cp.validTimeStart validtimestart " +
                            " from sys_oauth_client_permission cp " +
                            " LEFT JOIN sys_resource r on cp.resourceId=r.id " +
                            " WHERE cp.clientId=? and r.path=? and r.requestType=? and r.type=1 ", new Object[]{clientDetail.getId(),access_uri,access_method});
                    if (permissionRows.size() > 0) {
                        ClientPermission clientPermission = toClientPermission(permissionRows.get(0));
                        request.setAttribute("oauth2_permissionId", clientPermission.getId());
                        // Times compare as HHmmss integers. For example, at 09:30:00 now is 93000;
                        // start "080000" gives 93000-80000 >= 0 and end "180000" gives
                        // 180000-93000 >= 0, so both bounds pass and are inclusive. An empty bound
                        // is not checked.
                        String timeNow = DateUtil.format("HHmmss");
                        if (StringUtil.isNotEmpty(clientPermission.getValidTimeStart()) && Integer.parseInt(timeNow) - Integer.parseInt(clientPermission.getValidTimeStart()) < 0) {
                            request.setAttribute("#is_pass", false);
                            return false;
                        }
                        if (StringUtil.isNotEmpty(clientPermission.getValidTimeEnd()) && Integer.parseInt(clientPermission.getValidTimeEnd()) - Integer.parseInt(timeNow) < 0) {
                            request.setAttribute("#is_pass", false);
                            return false;
                        }
                        // Visit-limit check delegated to LogHandler; a false result denies even
                        // inside the time window.
                        if(!logHandel.checkLimit(clientPermission)){
                            System.out.println("===in false===");
                            request.setAttribute("#is_pass", false);
                            return false;
                        }
                        request.setAttribute("#is_pass", true);
                        return true;
                    } else {
                        // With no client permission row, access falls back to the staff account's
                        // own resource permissions. This needs an exact resource match (resource
                        // != null); a URI resolved only through a pattern path is denied here.
                        Staff currentStaff = SpringContextHolder.getBean(StaffService.class).getByLoginName(loginName);
                        if (resource != null && currentStaff != null) {
                            if (!CollectionUtils.isEmpty(resourcePermissionService.getResourcePermissionList(currentStaff, resource.getId()))) {
                                request.setAttribute("#is_pass", true);
                                return true;
                            }
                        }
                        request.setAttribute("#is_pass", false);
                        return false;
                    }
                }
                //refresh_token 模式
                else if(((OAuth2Authentication) authentication).getUserAuthentication()!= null
                        && ((OAuth2Authentication) authentication).getUserAuthentication() instanceof PreAuthenticatedAuthenticationToken) {
                    // refresh_token grant: same checks as the password grant, but the principal is
                    // a CustomerSecurityUser and the login name comes from its staff record.
                    request.setAttribute("oauth2_grantType", "refresh_token");
                    String clientName = ((OAuth2Authentication) authentication).getOAuth2Request().getClientId();//获取clientId
                    request.setAttribute("oauth2_account", clientName);
                    ClientDetail clientDetail = (ClientDetail)baseDao.getUniqueResultByHql("from ClientDetail where clientName=?", new Object[]{clientName});

                    if (!checkClientIp(request, clientDetail)) {
                        return false;
                    }
                    String loginName = ((CustomerSecurityUser) authentication.getPrincipal()).getStaff().getLoginName();
                    request.setAttribute("oauth2_loginName", loginName);
                    List<Map> permissionRows = baseDao.findBySql2Map("SELECT cp.id,cp.visitlimit,cp.validTimeEnd validtimeend,cp.validTimeStart validtimestart " +
                            " from sys_oauth_client_permission cp " +
                            " LEFT JOIN sys_resource r on cp.resourceId=r.id " +
                            " WHERE cp.clientId=? and r.path=? and r.requestType=? and r.type=1 ", new Object[]{clientDetail.getId(),access_uri,access_method});
                    if (permissionRows.size() > 0) {
                        ClientPermission clientPermission = toClientPermission(permissionRows.get(0));
                        request.setAttribute("oauth2_permissionId", clientPermission.getId());
                        String timeNow = DateUtil.format("HHmmss");
                        if (StringUtil.isNotEmpty(clientPermission.getValidTimeStart()) && Integer.parseInt(timeNow) - Integer.parseInt(clientPermission.getValidTimeStart()) < 0) {
                            request.setAttribute("#is_pass", false);
                            return false;
                        }
                        if (StringUtil.isNotEmpty(clientPermission.getValidTimeEnd()) && Integer.parseInt(clientPermission.getValidTimeEnd()) - Integer.parseInt(timeNow) < 0) {
                            request.setAttribute("#is_pass", false);
                            return false;
                        }
                        if(!logHandel.checkLimit(clientPermission)){
                            request.setAttribute("#is_pass", false);
                            return false;
                        }
                        request.setAttribute("#is_pass", true);
                        return true;
                    } else {
                        Staff currentStaff = SpringContextHolder.getBean(StaffService.class).getByLoginName(loginName);
                        if (resource != null && currentStaff != null) {
                            if (!CollectionUtils.isEmpty(resourcePermissionService.getResourcePermissionList(currentStaff, resource.getId()))) {
                                request.setAttribute("#is_pass", true);
                                return true;
                            }
                        }
                        request.setAttribute("#is_pass", false);
                        return false;
                    }
                }
                //client 模式
                else{
                    // Client-credentials grant: the principal is the client name itself. There is
                    // no user, so a missing permission row denies without any staff fallback.
                    request.setAttribute("oauth2_grantType", "client_credentials");
                    String clientName  = (String) authentication.getPrincipal();
                    request.setAttribute("oauth2_account",clientName);
                    ClientDetail clientDetail = (ClientDetail)baseDao.getUniqueResultByHql("from ClientDetail where clientName=?", new Object[]{clientName});

                    if(!checkClientIp(request,clientDetail)){
                        return false;
                    }
                    List<Map> permissionRows = baseDao.findBySql2Map("SELECT cp.id,cp.visitlimit,cp.validTimeEnd validtimeend,cp.validTimeStart validtimestart " +
                            " from sys_oauth_client_permission cp " +
                            " LEFT JOIN sys_resource r on cp.resourceId=r.id " +
                            " WHERE cp.clientId=? and r.path=? and r.requestType=? and r.type=1 ", new Object[]{clientDetail.getId(),access_uri,access_method});
                    if(permissionRows.size()>0){
                        ClientPermission clientPermission = toClientPermission(permissionRows.get(0));
                        request.setAttribute("oauth2_permissionId",clientPermission.getId());
                        String timeNow=DateUtil.format("HHmmss");
                        if(StringUtil.isNotEmpty(clientPermission.getValidTimeStart())&&Integer.parseInt(timeNow)-Integer.parseInt(clientPermission.getValidTimeStart())<0){
                            request.setAttribute("#is_pass", false);
                            return false;
                        }
                        if(StringUtil.isNotEmpty(clientPermission.getValidTimeEnd())&&Integer.parseInt(clientPermission.getValidTimeEnd())-Integer.parseInt(timeNow)<0){
                            request.setAttribute("#is_pass", false);
                            return false;
                        }
                        if(!logHandel.checkLimit(clientPermission)){
                            request.setAttribute("#is_pass", false);
                            return false;
                        }
                        request.setAttribute("#is_pass", true);
                        return true;
                    }else {
                        request.setAttribute("#is_pass", false);
                        return false;
                    }
                }

            } else {
                // Non-OAuth2 callers are decided entirely by the evaluator. No #is_pass or
                // oauth2_grantType is set here, so no OAuth2 access log is written.
                WebSecurityPermissionEvaluator permissionEvaluator = SpringContextHolder.getBean(WebSecurityPermissionEvaluator.class);
                return permissionEvaluator.protectResource(authentication, request);
            }
        } catch (Exception e) {
            // Any failure, including a parse error on a malformed time bound, is logged and falls
            // through to the final denial after the finally block.
            LoggerBox.EXCEPTION_LOGGER.record("oauth2 过滤权限异常", e);
        } finally {
            // Runs after every return in the try block. The log is built from the request
            // attributes gathered above, so attributes set before an early return still appear in
            // it.
            if(StringUtil.isNotEmpty((String) request.getAttribute("oauth2_grantType"))){
                logHandel.saveAccessLog(request, new OauthAccessLog(request,""));
            }
        }

        request.setAttribute("#is_pass", false);
        return false;
    }

    /**
     * Copies one SQL result row into a ClientPermission using the lowercase column aliases from
     * the queries. Absent or null columns stay null, and a null map yields an empty permission.
     */
    private ClientPermission toClientPermission(Map<String,Object> map){
        ClientPermission clientPermission = new ClientPermission();
        if(map!=null){
            clientPermission.setId(map.get("id")!=null?map.get("id").toString():null);
            clientPermission.setVisitlimit(map.get("visitlimit")!=null?map.get("visitlimit").toString():null);
            clientPermission.setValidTimeEnd(map.get("validtimeend")!=null?map.get("validtimeend").toString():null);
            clientPermission.setValidTimeStart(map.get("validtimestart")!=null?map.get("validtimestart").toString():null);
            clientPermission.setResourceId(map.get("resourceid")!=null?map.get("resourceid").toString():null);
        }
        return clientPermission;
    }

    /**
     * Returns false and sets #is_pass false when the client is deleted, its caller IP is
     * blacklisted, or a non-empty whitelist does not contain it.
     */
    private boolean checkClientIp(HttpServletRequest request,ClientDetail clientDetail){
        String ip = "";
        // 代理头只在请求来自本机（本机代理）时可信
        if(request.getHeader("x-forwarded-for") == null || !request.getRemoteAddr().equals(request.getLocalAddr())) {
            ip = request.getRemoteAddr();
            if("0:0:0:0:0:0:0:1".equals(ip)){
                ip="127.0.0.1";
            }
        }else{
            ip = request.getHeader("x-forwarded-for");
        }
        // Any nonzero deleted flag rejects the client before its IP lists are consulted.
        if(clientDetail.getDeleted()!=0){
            request.setAttribute("#is_pass", false);
            return false;
        }

        //黑名单控制
        String blackList = clientDetail.getBlackList();
        if(StringUtil.isNotEmpty(blackList)){
            // A blacklist hit rejects even if the same IP is also whitelisted, because this check
            // runs first.
            if(OAuth2ClientAuthenticationFilter.isIpInList(blackList,ip)){
                request.setAttribute("#is_pass",false);
                return false;
            }
        }

        //白名单控制
        String whiteList = clientDetail.getWriteList();
        if(StringUtil.isNotEmpty(whiteList)){
            // Loopback is always prepended, so local calls pass any whitelist; an empty whitelist
            // allows every IP not blacklisted.
            if(!OAuth2ClientAuthenticationFilter.isIpInList("127.0.0.1,"+whiteList,ip)){
                request.setAttribute("#is_pass",false);
                return false;
            }
        }
        return true;
    }
    /**
     * 无需过滤资源
     */
    public boolean noFilterMatch(Authentication authentication, HttpServletRequest request) {
        // Same lazy cache setup as isPass, needed before findMatchingPath.
        if (ServletContextHolder.getServletContext().getAttribute("mapping") == null) {
            resourceService.initMappingCache();
        }
        // Records the start time here because this path skips isPass, which would otherwise set
        // it.
        request.setAttribute("#req_start", System.currentTimeMillis());
        String access_uri = request.getRequestURI().substring(request.getContextPath().length());
        String access_method = request.getMethod();
        // A non-empty _method parameter overrides the HTTP method, so a POST with _method=PUT is
        // recorded and matched as PUT.
        String _method = request.getParameter("_method");
        if (StringUtil.isNotEmpty(_method)) {
            access_method = request.getParameter("_method");
        }
        // Records the matched resource pattern when there is one, otherwise the raw URI, so logs
        // group requests by resource path.
        String path = resourceService.findMatchingPath(access_uri, access_method, 1);
        if (StringUtil.isNotEmpty(path)) {
            request.setAttribute("#access_path", path);
        } else {
            request.setAttribute("#access_path", access_uri);
        }
        request.setAttribute("#req_method", access_method);
        // Always passes. Since no oauth2_grantType is set, no OAuth2 access log is saved for these
        // requests.
        request.setAttribute("#is_pass", true);
        return true;
    }

}
