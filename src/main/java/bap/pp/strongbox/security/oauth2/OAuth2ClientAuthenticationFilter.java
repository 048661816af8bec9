/*
 * Screens OAuth2 token requests by the client credentials in an HTTP Basic Authorization header,
 * recording each rejection as a ClientLog row and throwing BadCredentialsException.
 * doFilterInternal decodes the header through extractAndDecodeHeader, asks needsAuthentication
 * whether the security context already holds that client, then resolves the caller's address and
 * loads the client row from sys_oauth_client. The row is checked in a fixed order: blacklist,
 * whitelist, deleted state, hashed secret, then grant-specific checks for the password and
 * refresh_token grants. Repeated wrong secrets can set the row's deleted column to 2, which later
 * requests meet as a locked client. Requests without a Basic header, or that pass every check,
 * continue down the filter chain unchanged.
 */
package bap.pp.strongbox.security.oauth2;

import bap.core.config.util.spring.SpringContextHolder;
import bap.core.dao.BaseDao;
import bap.core.logger.LoggerBox;
import bap.pp.core.staff.service.StaffService;
import bap.pp.strongbox.client.domain.AuthenticationType;
import bap.pp.strongbox.client.domain.ClientLog;
import bap.util.StringUtil;
import bap.util.security.MD5Util;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.codec.Base64;
import org.springframework.security.oauth2.common.ExpiringOAuth2RefreshToken;
import org.springframework.security.oauth2.common.OAuth2RefreshToken;
import org.springframework.security.oauth2.provider.token.TokenStore;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.authentication.NullRememberMeServices;
import org.springframework.security.web.authentication.RememberMeServices;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

public class OAuth2ClientAuthenticationFilter extends BasicAuthenticationFilter {

    /**
     * Set only by the three-argument constructor and read only when grant_type is refresh_token,
     * to look up the presented refresh token.
     */
    private TokenStore tokenStore;

    public OAuth2ClientAuthenticationFilter(AuthenticationManager authenticationManager) {
        super(authenticationManager);
        this.authenticationManager = authenticationManager;
        // With ignoreFailure true, afterPropertiesSet does not require an entry point, which this
        // constructor never supplies.
        this.ignoreFailure = true;
    }

    public OAuth2ClientAuthenticationFilter(AuthenticationManager authenticationManager, AuthenticationEntryPoint authenticationEntryPoint,TokenStore tokenStore) {
        super(authenticationManager,authenticationEntryPoint);
        this.authenticationManager = authenticationManager;
        this.authenticationEntryPoint = authenticationEntryPoint;
        this.tokenStore = tokenStore;
    }

    /**
     * These private fields are this class's own copies; the getters, setters and
     * afterPropertiesSet below read and write them rather than the superclass state.
     */
    private AuthenticationDetailsSource<HttpServletRequest, ?> authenticationDetailsSource = new WebAuthenticationDetailsSource();
    private AuthenticationEntryPoint authenticationEntryPoint;
    private AuthenticationManager authenticationManager;
    private RememberMeServices rememberMeServices = new NullRememberMeServices();
    private boolean ignoreFailure = false;
    private String credentialsCharset = "UTF-8";


    /**
     * The authentication manager is always required; the entry point is required only when
     * failures are not ignored.
     */
    public void afterPropertiesSet() {
        Assert.notNull(this.authenticationManager, "An AuthenticationManager is required");
        if (!isIgnoreFailure()) {
            Assert.notNull(this.authenticationEntryPoint, "An AuthenticationEntryPoint is required");
        }
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {

        boolean debug = logger.isDebugEnabled();

        String header = request.getHeader("Authorization");

        // The form parameters read here are the token request's own fields; the Basic header
        // carries the client, while username and password name the staff account for the password
        // grant, and all of them go into every ClientLog written below.
        String grantType = request.getParameter("grant_type");

        String userName = request.getParameter("username");

        String password = request.getParameter("password");

        String scope = request.getParameter("scope");

        // Only Basic credentials are screened; any other or absent Authorization header passes
        // straight through with no check and no log.
        if (header == null || !header.startsWith("Basic ")) {
            chain.doFilter(request, response);
            return;
        }
        try {
            String[] tokens = extractAndDecodeHeader(header, request);
            assert tokens.length == 2;
            String username = tokens[0];
            if (debug) {
                logger.debug("Basic Authentication Authorization header found for user '" + username + "'");
            }
            // When the context already holds an authenticated token for this same client name,
            // every check below is skipped and the request goes on.
            if (needsAuthentication(username)) {
                UsernamePasswordAuthenticationToken authRequest = new UsernamePasswordAuthenticationToken(username, tokens[1]);

                authRequest.setDetails(this.authenticationDetailsSource.buildDetails(request));

                // The principal and credentials are the client name and plain secret just split
                // from the header.
                String clientName = authRequest.getPrincipal().toString();

                String clientPassword = authRequest.getCredentials().toString();

                BaseDao commonDao = SpringContextHolder.getBean(BaseDao.class);

                // oauthRemotadd and x-forwarded-for count only when the call comes from this host (TokenController, a local proxy)
                boolean fromThisHost = request.getRemoteAddr().equals(request.getLocalAddr());
                String remoteAddr = fromThisHost ? request.getParameter("oauthRemotadd") : null;
                // Address resolution: a caller on this host may pass the real client address as
                // oauthRemotadd; failing that, a local caller's x-forwarded-for header is used
                // whole; any other caller gets getRemoteAddr. The resolved value is what the black
                // and white lists are matched against and what each log records.
                if (StringUtil.isEmpty(remoteAddr)) {
                    if(!fromThisHost || request.getHeader("x-forwarded-for")==null){
                        remoteAddr =request.getRemoteAddr();
                        // IPv6 loopback is rewritten so it matches the IPv4 loopback entry added
                        // to every whitelist below.
                        if("0:0:0:0:0:0:0:1".equals(remoteAddr)){
                            remoteAddr= "127.0.0.1";
                        }
                    }else {
                        remoteAddr = request.getHeader("x-forwarded-for");
                    }
                }

                // The query matches on clientName and only the first row returned is used; an
                // empty result is logged with a null client id.
                List<Map<String, Object>> oauthClientList = commonDao.findBySql2Map("" +
                        "select id,clientName clientname," +
                        "wrongNum wrongnum," +
                        "writeList writelist," +
                        "blackList blacklist," +
                        "mac,deleted," +
                        "clientsecret clientsecret" +
                        " from sys_oauth_client where  clientName=? ", new Object[]{clientName});

                if (CollectionUtils.isEmpty(oauthClientList)) {
                    ClientLog clientLog = new ClientLog(AuthenticationType.CLIENTVALIDEXCEPTION, remoteAddr, null, clientName, grantType, userName, scope);
                    commonDao.save(clientLog);
                    throw new BadCredentialsException("账户或密码错误");
                }
                Map<String, Object> oauthClient = oauthClientList.get(0);

                // The blacklist is checked before the whitelist, so an address on both lists is
                // still rejected; a null or empty column disables the check.
                if (oauthClient.get("blacklist") != null && StringUtil.isNotEmpty(oauthClient.get("blacklist").toString())) {
                    if (isIpInList(oauthClient.get("blacklist").toString(), remoteAddr)) {
                        ClientLog clientLog = new ClientLog(AuthenticationType.BLACKLISTVISITE, remoteAddr, oauthClient.get("id").toString(), clientName, grantType, userName, scope);
                        commonDao.save(clientLog);
                        throw new BadCredentialsException("无效的请求");
                    }

                }
                if (oauthClient.get("writelist") != null && StringUtil.isNotEmpty(oauthClient.get("writelist").toString())) {
                    if (!isIpInList("127.0.0.1," + oauthClient.get("writelist").toString(), remoteAddr)) {
                        ClientLog clientLog = new ClientLog(AuthenticationType.IPlIMITEEXCEPTION, remoteAddr, oauthClient.get("id").toString(), clientName, grantType, userName, scope);
                        commonDao.save(clientLog);
                        throw new BadCredentialsException("无效的请求");
                    }

                }


                // Only a deleted value of "0" lets the request through. A value of 2, the value
                // written when a client is locked below, is logged as a locked client; null or any
                // other value is logged as an invalid client. Both throw the same exception.
                if (oauthClient.get("deleted") == null || !"0".equals(oauthClient.get("deleted").toString())) {
                    if ("2".equals(String.valueOf(oauthClient.get("deleted")))) {
                        ClientLog clientLog = new ClientLog(AuthenticationType.LOCKEDEXCEPTION, remoteAddr, oauthClient.get("id").toString(), clientName, grantType, userName, scope);
                        commonDao.save(clientLog);
                    }else{
                        ClientLog clientLog = new ClientLog(AuthenticationType.CLIENTVALIDEXCEPTION, remoteAddr, oauthClient.get("id").toString(), clientName, grantType, userName, scope);
                        commonDao.save(clientLog);
                    }

                    throw new BadCredentialsException("客户端已失效或锁定");

                }


                // The secret from the header is hashed with MD5Util.getCrypt and compared to the
                // stored clientsecret, so the column holds hashes, not plain secrets.
                String cryptPassword = MD5Util.getCrypt(clientPassword);
                if (!oauthClient.get("clientsecret").equals(cryptPassword)) {
                    if (oauthClient.get("wrongnum") != null && StringUtil.isNotEmpty(oauthClient.get("wrongnum").toString())) {

                        int sumWrongNum = Integer.parseInt(oauthClient.get("wrongnum").toString());
                        // A wrongnum of zero or less turns locking off, and a blank or null column
                        // skips it; a non-numeric value throws NumberFormatException, which the
                        // catch below wraps in a ServletException.
                        if (sumWrongNum > 0) {

                            // Only earlier PASSWORDEXCEPTION logs for this client with iftrust
                            // false count; the type column holds the enum ordinal.
                            long logWrongNum = commonDao.getCountBySql("select count(1) from sys_oauth_client_log " +
                                    "where clientid=? and type=? and iftrust=false ", new Object[]{oauthClient.get("id"), AuthenticationType.PASSWORDEXCEPTION.ordinal()});
                            // lock the client once the allowed number of wrong secrets is reached
                            if (sumWrongNum <= logWrongNum + 1) {
                                // Example: wrongnum 3 with two counted earlier failures gives 3 <=
                                // 2 + 1, so deleted becomes 2. The current failure is still logged
                                // on the next lines, and the next request is stopped by the
                                // deleted check before its secret is compared.
                                commonDao.execNoResultSql("update sys_oauth_client set deleted=? where id=? ", new Object[]{2, oauthClient.get("id")});

                            }
                        }

                    }


                    ClientLog clientLog = new ClientLog(AuthenticationType.PASSWORDEXCEPTION, remoteAddr, oauthClient.get("id").toString(), clientName, grantType, userName, scope);
                    commonDao.save(clientLog);

                    throw new BadCredentialsException("账户或密码错误");
                } else {

                    // Once the secret matches, grants other than password and refresh_token need
                    // no further check.
                    if ("password".equals(grantType)) {

                        StaffService staffService = SpringContextHolder.getBean("staffService");

                        // The staff check uses the username and password form parameters, not the
                        // Basic header values.
                        if (staffService.get(userName, password) == null) {

                            ClientLog clientLog = new ClientLog(AuthenticationType.STAFFLOGINEXCEPTION, remoteAddr, oauthClient.get("id").toString(), clientName, grantType, userName, scope);
                            commonDao.save(clientLog);
                            throw new BadCredentialsException("账户或密码错误");

                        }
                    } else if ("refresh_token".equals(grantType)) {

                        String refreshToken = request.getParameter("refresh_token");

                        // The refresh token value takes the user name's place in the log record
                        // written for this failure.
                        if (!isRefreshTokenValid(refreshToken, clientName, this.tokenStore)) {

                            ClientLog clientLog = new ClientLog(AuthenticationType.REFRESHTOKENEXCEPTION, remoteAddr, oauthClient.get("id").toString(), clientName, grantType, refreshToken, scope);
                            commonDao.save(clientLog);
                            throw new BadCredentialsException("刷新token模式下，身份验证错误");
                        }

                    }
                }

            }

        } catch (Exception failed) {
            // Every failure is recorded in the exception log; BadCredentialsException propagates
            // as is and any other exception, such as a parse or database error, is wrapped in a
            // ServletException.
            LoggerBox.EXCEPTION_LOGGER.record("用户身份验证异常", failed);
            if (failed instanceof BadCredentialsException) {
                throw failed;
            }
            throw new ServletException(failed);
        }

        // Reached only when no check threw. These checks only reject: a request that passes is not
        // authenticated here and no security context is set.
        chain.doFilter(request, response);
    }

    /**
     * A token the store does not know is invalid; clientId is not compared against the token's
     * client here.
     */
    public boolean isRefreshTokenValid(String refreshToken, String clientId, TokenStore tokenStore) {
        OAuth2RefreshToken oAuth2RefreshToken = tokenStore.readRefreshToken(refreshToken);
        if (oAuth2RefreshToken == null) {
            return false;
        }

        if (isRefreshTokenExpired(oAuth2RefreshToken)) {
            return false;
        }

        return true;
    }

    /**
     * A refresh token that is not an ExpiringOAuth2RefreshToken never expires, while an expiring
     * one with no expiration date counts as expired.
     */
    protected boolean isRefreshTokenExpired(OAuth2RefreshToken refreshToken) {
        if (!(refreshToken instanceof ExpiringOAuth2RefreshToken)) {
            return false;
        }
        ExpiringOAuth2RefreshToken expiringToken = (ExpiringOAuth2RefreshToken) refreshToken;
        return (expiringToken.getExpiration() == null || System.currentTimeMillis() > expiringToken.getExpiration().getTime());
    }


    private String[] extractAndDecodeHeader(String header, HttpServletRequest request) throws IOException {
        // substring(6) drops the "Basic " prefix that doFilterInternal already checked for.
        byte[] base64Token = header.substring(6).getBytes("UTF-8");
        byte[] decoded;
        try {
            decoded = Base64.decode(base64Token);
        } catch (IllegalArgumentException e) {
            throw new BadCredentialsException("Failed to decode basic authentication token");
        }

        // The decoded bytes are read in the configured charset, UTF-8 unless setCredentialsCharset
        // changed it.
        String token = new String(decoded, getCredentialsCharset(request));

        // The split is at the first colon, so the secret may contain colons: "app:se:cret" gives
        // client "app" and secret "se:cret". A header with no colon is rejected.
        int delim = token.indexOf(":");

        if (delim == -1) {
            throw new BadCredentialsException("Invalid basic authentication token");
        }
        return new String[]{token.substring(0, delim), token.substring(delim + 1)};
    }

    /**
     * Returns true when there is no authenticated context, when the context holds a
     * username-password token for a different name, or when it holds an anonymous token; any other
     * authenticated state returns false.
     */
    private boolean needsAuthentication(String username) {
        Authentication existingAuth = SecurityContextHolder.getContext().getAuthentication();

        if (existingAuth == null || !existingAuth.isAuthenticated()) {
            return true;
        }

        // Limit username comparison to providers which use usernames (ie UsernamePasswordAuthenticationToken)
        if (existingAuth instanceof UsernamePasswordAuthenticationToken && !existingAuth.getName().equals(username)) {
            return true;
        }

        // Handle unusual condition where an AnonymousAuthenticationToken is already present
        // This shouldn't happen very often, as BasicProcessingFitler is meant to be earlier in the filter
        // chain than AnonymousAuthenticationFilter. Nevertheless, presence of both an AnonymousAuthenticationToken
        // together with a BASIC authentication request header should indicate reauthentication using the
        // BASIC protocol is desirable. This behaviour is also consistent with that provided by form and digest,
        // both of which force re-authentication if the respective header is detected (and in doing so replace
        // any existing AnonymousAuthenticationToken).
        if (existingAuth instanceof AnonymousAuthenticationToken) {
            return true;
        }

        return false;
    }

    /**
     * Only prints a marker line to standard output; no state changes.
     */
    protected void onSuccessfulAuthentication(HttpServletRequest request, HttpServletResponse response, Authentication authResult) throws IOException {
        System.out.println("on onSuccessfulAuthentication");
    }

    /**
     * Only prints a marker line to standard output; the failure itself is not examined.
     */
    protected void onUnsuccessfulAuthentication(HttpServletRequest request, HttpServletResponse response, AuthenticationException failed) throws IOException {
        System.out.println("on failAuthentication");
    }

    protected AuthenticationEntryPoint getAuthenticationEntryPoint() {
        return authenticationEntryPoint;
    }

    protected AuthenticationManager getAuthenticationManager() {
        return authenticationManager;
    }

    protected boolean isIgnoreFailure() {
        return ignoreFailure;
    }

    public void setAuthenticationDetailsSource(AuthenticationDetailsSource<HttpServletRequest, ?> authenticationDetailsSource) {
        Assert.notNull(authenticationDetailsSource, "AuthenticationDetailsSource required");
        this.authenticationDetailsSource = authenticationDetailsSource;
    }

    public void setRememberMeServices(RememberMeServices rememberMeServices) {
        Assert.notNull(rememberMeServices, "rememberMeServices cannot be null");
        this.rememberMeServices = rememberMeServices;
    }

    public void setCredentialsCharset(String credentialsCharset) {
        Assert.hasText(credentialsCharset, "credentialsCharset cannot be null or empty");
        this.credentialsCharset = credentialsCharset;
    }

    /**
     * The request argument is ignored; the single configured charset applies to every request.
     */
    protected String getCredentialsCharset(HttpServletRequest httpRequest) {
        return this.credentialsCharset;
    }

    // Entries are comma-separated; an entry "a.b.c.x/y" matches a.b.c.x through a.b.c.y
    public static boolean isIpInList(String ipList, String addr) {
        // Entries are compared as is, with no trimming, so a space after a comma stops that entry
        // from matching exactly.
        String[] ipLst = ipList.split(",");
        for (String limitedIp : ipLst) {
            if (addr.equals(limitedIp)) {
                return true;
            }

            if (limitedIp.indexOf("/") > 0) {

                // A non-numeric bound throws NumberFormatException out of this method.
                int from = Integer.parseInt(limitedIp.substring(limitedIp.lastIndexOf(".") + 1, limitedIp.lastIndexOf("/")));
                int to = Integer.parseInt(limitedIp.substring(limitedIp.lastIndexOf("/") + 1));
                for (int i = from; i <= to; ++i) {
                    if (addr.equals(limitedIp.substring(0, limitedIp.lastIndexOf(".")) + "." + i)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
