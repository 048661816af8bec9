/*
 * Servlet filter that, once a request carries an authenticated OAuth2Authentication, checks a
 * signature over the request parameters before letting the request through. TokenSignature set to
 * 1 checks only the URLs listed in TokenSignatureURL, set to 2 checks every resource, and any
 * other value checks nothing; TokenApiTicket with TokenApiTicketUrl exempts the ticket endpoint.
 * verifySignature sorts the parameters with sortParameters, joins them in buildParamString, takes
 * the client's private key from the stored access token, and compares an MD5 digest after a
 * timestamp window check. An OAuth2Exception clears the security context and sends the response to
 * the OAuth2 entry point instead of the chain.
 */
package bap.pp.strongbox.security.oauth2.OAuth2Filters;

import bap.core.config.util.spring.SpringContextHolder;
import bap.core.logger.LoggerBox;
import bap.pp.core.config.item.domain.ConfigItem;
import bap.pp.main.login.service.LoginExtenderService;
import bap.pp.strongbox.resource.service.ResourceService;
import bap.util.StringUtil;
import bap.util.security.MD5Util;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.AuthenticationEventPublisher;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.common.DefaultOAuth2AccessToken;
import org.springframework.security.oauth2.common.exceptions.OAuth2Exception;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.error.OAuth2AuthenticationEntryPoint;
import org.springframework.security.oauth2.provider.token.DefaultTokenServices;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;

/**
 * 处理OAuth2的签名拦截器
 * 拦截器根据accessToken 获取 秘钥，验证请求参数的签名是否正确
 */
public class OAuth2AuthenticationProcessingCustomFilter implements Filter {

    /**
     * With this no-op publisher, the failure publish call in doFilter does nothing.
     */
    private AuthenticationEventPublisher eventPublisher = new NoOpAuthenticationEventPublisher();

    /**
     * Writes the OAuth2 error response when a signature check fails.
     */
    private AuthenticationEntryPoint entryPoint = new OAuth2AuthenticationEntryPoint();

    public void init(FilterConfig config) throws ServletException {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        HttpServletRequest httpRequest = (HttpServletRequest)request;
        HttpServletResponse httpResponse = (HttpServletResponse)response;
        // These items are read on every request, before the authentication check, even when no
        // signature rule applies.
        String signatureMode = ConfigItem.TokenSignature.getVal();
        String apiTicketUrl = ConfigItem.TokenApiTicketUrl.getVal();
        String apiTicket = ConfigItem.TokenApiTicket.getVal();

        try {
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

            // Only requests already authenticated by an OAuth2 token are checked; a request with
            // no authentication or any other kind goes straight to the chain at the end.
            if(authentication != null && authentication.isAuthenticated() && authentication instanceof OAuth2Authentication){
                String method = httpRequest.getMethod().toUpperCase();
                String requestURI = httpRequest.getRequestURI();
                String contextPath = httpRequest.getContextPath();
                // Strips the context path, so /app/api/user/1 under context /app becomes
                // /api/user/1, then looks up the resource path it matches for this HTTP method.
                String resourcePath = SpringContextHolder.getBean(ResourceService.class).findMatchingPath(requestURI.substring(contextPath.length()), method, 2);
                if(StringUtil.isEmpty(resourcePath)){//找不到对应的资源时，使用请求路径本身
                    resourcePath = requestURI.substring(contextPath.length());
                }
                if(StringUtil.isNotEmpty(signatureMode)){
                    // The request is exempt only when the ticket feature is on and the resolved
                    // path equals the ticket URL exactly; it returns after calling the chain so
                    // the final chain call is not reached a second time.
                    if("1".equals(apiTicket) && resourcePath.equals(apiTicketUrl)){//获取ticket的接口不做签名验证
                        chain.doFilter(request, response);
                        return;
                    }else {
                        /** 验证签名   **/
                        if("1".equals(signatureMode)){
                            String signatureUrl = ConfigItem.TokenSignatureURL.getVal();
                            boolean signatureRequired = false;
                            if(StringUtil.isNotEmpty(signatureUrl)){
                                String[] apiUrls = signatureUrl.split(",");
                                for(String apiUrl : apiUrls){
                                    // An entry such as [POST]/api/order needs the same verb in any
                                    // case and an exact path match. An entry without brackets
                                    // matches wherever its text occurs inside the path, so /api
                                    // matches both /api/order and /v2/api/x.
                                    if(apiUrl.indexOf('[')==0){//有动词的接口[GET/POST]/url
                                        String verb = apiUrl.substring(1, apiUrl.lastIndexOf(']'));
                                        apiUrl = apiUrl.substring(apiUrl.lastIndexOf(']')+1);
                                        if(verb.equalsIgnoreCase(method) && apiUrl.equals(resourcePath)){
                                            signatureRequired = true;
                                            break;
                                        }
                                    }else {
                                        if(resourcePath.indexOf(apiUrl)>=0){
                                            signatureRequired = true;
                                            break;
                                        }
                                    }
                                }
                                // The signature is checked only after a listed entry matches; with
                                // TokenSignatureURL empty, mode 1 checks nothing.
                                if(signatureRequired && !verifySignature(authentication, httpRequest)){
                                    throw new OAuth2Exception("客户端访问接口签名认证失败");
                                }
                            }
                        }else if("2".equals(signatureMode)){//所有资源都要做签名验证
                            if(!verifySignature(authentication, httpRequest)){
                                throw new OAuth2Exception("客户端访问接口签名认证失败");
                            }
                        }
                    }
                }
            }
        }catch(OAuth2Exception e){
            // Drops the authentication so the rejected request leaves none in the thread's
            // security context.
            SecurityContextHolder.clearContext();
            LoggerBox.EXCEPTION_LOGGER.record("客户端访问资源接口时，接口签名认证失败", e);
            eventPublisher.publishAuthenticationFailure(new BadCredentialsException(e.getMessage(), e), new PreAuthenticatedAuthenticationToken("access-token", "N/A"));
            // The entry point writes the error response, and returning keeps the request from
            // reaching the chain.
            entryPoint.commence(httpRequest, httpResponse, new InsufficientAuthenticationException(e.getMessage(), e));
            return;
        }


        chain.doFilter(request, response);
    }

    /**
     * Builds the signed base string in ascending key order, skipping the signature key and any key
     * whose first value is empty. Every pair ends with '&', and a repeated key adds one pair per
     * value. For example, a=2, b=1 and b=3, and c= give a=2&b=1&b=3&; access_token and timestamp
     * are included like any other parameter.
     */
    private String buildParamString(HttpServletRequest request){

        Map parameters = sortParameters(request.getParameterMap());
        StringBuilder paramStr = new StringBuilder();
        for(Iterator<Entry<String, String[]>> it=parameters.entrySet().iterator();it.hasNext();){
            Entry<String, String[]> entry = it.next();
            if(!"signature".equals(entry.getKey()) && entry.getValue()!=null && entry.getValue().length>0 && StringUtil.isNotEmpty(entry.getValue()[0])){
                if(entry.getValue().length > 1){//多个值，说明是数组
                    for(int i=0;i<entry.getValue().length;i++){
                        paramStr.append(entry.getKey() +"=" + entry.getValue()[i] + "&");
                    }
                }else {
                    paramStr.append(entry.getKey() +"=" + entry.getValue()[0] + "&");
                }
            }
        }
        return paramStr.toString();
    }

    /**
     * Returns false when the temp sign check fails or the timestamp is too old, and true only on a
     * digest match. Any exception, such as a missing or non-numeric timestamp or a missing
     * signature, becomes an OAuth2Exception, which doFilter turns into a rejection.
     */
    private boolean verifySignature(Authentication authentication, HttpServletRequest request){
        try {
            LoginExtenderService loginExtenderService = SpringContextHolder.getBean("loginExtendService");
            String timestamp = request.getParameter("timestamp");
            String signature = request.getParameter("signature");
            String tempSign = request.getParameter("tempSign");
            String accessToken = request.getParameter("access_token");
            String baseString = this.buildParamString(request);
            // The private key is read from the stored access token's additional information under
            // privateKey, fetched through the token services bean for this authentication.
            String privateKey = (String) ((DefaultOAuth2AccessToken) ((DefaultTokenServices) SpringContextHolder.getBean("defaultAuthorizationServerTokenServices")).getAccessToken((OAuth2Authentication) authentication)).getAdditionalInformation().get("privateKey");
            String apiTicket = ConfigItem.TokenApiTicket.getVal();
            // With the ticket feature on, the temp sign is checked first, and a failure ends the
            // check before the timestamp is looked at.
            if(StringUtil.isNotEmpty(apiTicket) && "1".equals(apiTicket)){
                if(!loginExtenderService.checkTempSign(request, authentication, accessToken, privateKey, tempSign)){
                    return false;
                }
            }
            String timestampValid = ConfigItem.Oauth2TimeStampValid.getVal();

            // timestamp is client time in milliseconds; with Oauth2TimeStampValid at 300000, a
            // request stamped 400000 ms ago fails here, while one stamped 200000 ms ago goes on to
            // the digest.
            if (Long.valueOf(System.currentTimeMillis() - Long.parseLong(timestamp)) > Long.parseLong(timestampValid)) {
                return false;
            } else if (MD5Util.getCrypt(baseString +"key="+ privateKey).toUpperCase().equals(signature.toUpperCase())) {
                // Reached when the MD5 of the base string with key=<privateKey> appended, for
                // example a=2&b=1&key=k, matches the signature in any letter case.
                return true;
            }
            return false;
        }catch (Exception e){
            throw new OAuth2Exception("签名验证失败", e);
        }
    }

    public void destroy() {
    }

    /**
     * Discards every authentication event it receives.
     */
    private static final class NoOpAuthenticationEventPublisher implements AuthenticationEventPublisher {
        @Override
        public void publishAuthenticationFailure(AuthenticationException exception, Authentication authentication) {
        }

        public void publishAuthenticationSuccess(Authentication authentication) {
        }
    }

    /**
     * Copies the map into a TreeMap ordered by ParameterKeyComparator, which gives ascending key
     * order; a null or empty map returns null, not an empty map.
     */
    public static Map<String, String[]> sortParameters(Map<String, String[]> parameters) {
        if (parameters != null && parameters.isEmpty() == false) {
            Map<String, String[]> sortedParams = new TreeMap<String, String[]>(new ParameterKeyComparator());
            sortedParams.putAll(parameters);
            return sortedParams;
        } else {
            return null;
        }
    }
}
