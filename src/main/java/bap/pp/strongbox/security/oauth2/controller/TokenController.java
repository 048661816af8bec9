/*
 * Exchanges a client's name and secret, plus optional user credentials or a refresh token, for an
 * OAuth2 access token by calling this same server's /oauth/token endpoint as an OAuth2 client, and
 * returns a JSON summary of the token. A request first gets CORS headers, then the caller's
 * address is worked out and the token URI is built on the local address and port. The login
 * extender service may then swap in other client or user credentials, and the grantTypes parameter
 * picks the password, refresh or client-credentials flow. Any failure becomes a 500 response. The
 * class also answers AuthenticationTrustResolver with fixed values.
 */
package bap.pp.strongbox.security.oauth2.controller;

import bap.core.config.util.spring.SpringContextHolder;
import bap.core.logger.LoggerBox;
import bap.pp.common.service.ExceptionMessage;
import bap.pp.core.staff.domain.Staff;
import bap.pp.main.login.service.LoginExtenderService;
import bap.pp.strongbox.client.domain.ClientDetail;
import bap.pp.strongbox.security.oauth2.config.ResourceServerConfig;
import bap.util.DateUtil;
import bap.util.StringUtil;

import java.net.URI;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.AuthenticationTrustResolver;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.client.DefaultOAuth2ClientContext;
import org.springframework.security.oauth2.client.token.AccessTokenRequest;
import org.springframework.security.oauth2.client.token.DefaultAccessTokenRequest;
import org.springframework.security.oauth2.client.token.grant.client.ClientCredentialsAccessTokenProvider;
import org.springframework.security.oauth2.client.token.grant.client.ClientCredentialsResourceDetails;
import org.springframework.security.oauth2.client.token.grant.password.ResourceOwnerPasswordAccessTokenProvider;
import org.springframework.security.oauth2.client.token.grant.password.ResourceOwnerPasswordResourceDetails;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 获取Token
 * 
 */
@Controller
@RequestMapping(value = "/rest/system/token")
public class TokenController implements AuthenticationTrustResolver {
	/**
	 * Looked up by the bean name "loginExtendService" when the controller instance is created, so
	 * that bean must be resolvable at that point.
	 */
	private LoginExtenderService loginExtenderService= SpringContextHolder.getBean("loginExtendService");
	/**
	 * 表单登录, 客户端获取token信息
	 */
	@RequestMapping(method = RequestMethod.POST)
	public ResponseEntity<String> getToken(HttpServletResponse response, @RequestParam(value = "name", required = true) String name,
			@RequestParam(value = "secret", required = true) String secret,
			@RequestParam(value = "contextPath", required = false) String contextPath, HttpServletRequest request) {
		
		// Set before the try block, so these headers are on both the success and the error
		// responses.
		response.setHeader("Access-Control-Allow-Origin", "*");
		
		response.setHeader("Access-Control-Allow-Methods", "POST");
		response.setHeader("Access-Control-Allow-Credentials", "true");
		response.setHeader("Access-Control-Allow-Headers",
				"Origin, No-Cache, X-Requested-With, If-Modified-Since, Pragma, Last-Modified, Cache-Control, Expires, Content-Type, X-E4M-With");
		try {
			String oauthRemotadd = "";
			// 代理头只在请求来自本机（本机代理）时可信
			if (request.getHeader("x-forwarded-for") == null || !request.getRemoteAddr().equals(request.getLocalAddr())) {
				oauthRemotadd = request.getRemoteAddr();
				// Maps the IPv6 loopback to its IPv4 form, so local callers are reported the same
				// way.
				if ("0:0:0:0:0:0:0:1".equals(oauthRemotadd)) {
					oauthRemotadd = "127.0.0.1";
				}
			} else {
				oauthRemotadd = request.getHeader("x-forwarded-for");
			}
			
			// token 总是向本服务器（本次请求到达的地址和端口）获取，contextPath 只是其上的上下文路径
			String accessTokenUri = new URI(request.getScheme(), null, request.getLocalAddr(), request.getLocalPort(),
					(StringUtil.isEmpty(contextPath) ? request.getContextPath() : contextPath) + "/oauth/token", null, null).toString();
			if(StringUtil.isNotEmpty(oauthRemotadd)){
				accessTokenUri = accessTokenUri+"?oauthRemotadd="+oauthRemotadd;
			}
			//客户端客户验证
			 ClientDetail clientDetail =loginExtenderService.customerClientValid(name,secret,request);
			 // A non-null result replaces the submitted name and secret, so the credentials sent
			 // to the token endpoint and echoed as "client" can differ from the request's. A null
			 // result keeps the submitted values.
			 if(clientDetail!=null){
				 name=clientDetail.getClientName();
				 secret=clientDetail.getClientSecret();
			 }
			 
			 JSONObject jObject = new JSONObject();
			 // "password" selects the user login flow and "refresh_token" selects refresh. Any
			 // other value, including a missing one, falls through to client credentials.
			 String grantTypes=request.getParameter("grantTypes");
			 if(StringUtil.isNotEmpty(grantTypes)&&"password".equals(grantTypes)){
				 String loginName=request.getParameter("loginName");
				 String password=request.getParameter("password");
				//调用接口验证客户度是否有权登录，并获取相关的客户信息
				 Staff staff=loginExtenderService.customerClientStaffValid(loginName,password,request);
				 // Same substitution as for the client: a returned staff supplies the login name
				 // and password, and null keeps the request parameters, which may themselves be
				 // null.
				 if(staff!=null){
					 loginName=staff.getLoginName();
					 password=staff.getPassword();
				 }
				// client端的客户登录
					ResourceOwnerPasswordResourceDetails resource = new ResourceOwnerPasswordResourceDetails();
					resource.setAccessTokenUri(accessTokenUri);
					resource.setClientId(name);
					resource.setClientSecret(secret);
					resource.setId(ResourceServerConfig.RESOURCE_ID);
					resource.setScope(Arrays.asList("view"));
					resource.setUsername(loginName);
					resource.setPassword(password);
					DefaultOAuth2ClientContext clientContext = new DefaultOAuth2ClientContext();
					// A new client context is made on every call, so no token is cached between
					// requests.
					AccessTokenRequest accessTokenRequest = clientContext.getAccessTokenRequest();
	
					OAuth2AccessToken accessToken = (new ResourceOwnerPasswordAccessTokenProvider())
							.obtainAccessToken(resource, accessTokenRequest);
	
					jObject.put("access_token", accessToken.getValue());
	
					jObject.put("client", name);
	
					jObject.put("time", DateUtil.format());
					// The expiry is formatted as yyyy-MM-dd HH:mm:ss, while "time" records when
					// this response was built.
					jObject.put("expiration", DateUtil.format((accessToken.getExpiration()), "yyyy-MM-dd HH:mm:ss"));
					//返回刷新token
					jObject.put("refresh_token", accessToken.getRefreshToken().getValue());
					//增加加密信息的传输
					if(!CollectionUtils.isEmpty(accessToken.getAdditionalInformation())){
						// Copied only when the additional information map is non-empty. If the map
						// lacks "privateKey", the value is null and org.json leaves the key out.
						jObject.put("privateKey", accessToken.getAdditionalInformation().get("privateKey"));
					}
					// Records a business log entry under category "4" that names the client and
					// the login name.
					LoggerBox.BUSINESS_LOGGER.record("4",name+"客户端的"+loginName+"获取token");
			 }else if(StringUtil.isNotEmpty(grantTypes)&&"refresh_token".equals(grantTypes)){
				// client端刷新token
					ResourceOwnerPasswordResourceDetails resource = new ResourceOwnerPasswordResourceDetails();
					resource.setAccessTokenUri(accessTokenUri);
					resource.setClientId(name);
					resource.setClientSecret(secret);
					resource.setId(ResourceServerConfig.RESOURCE_ID);
					// No username, password or scope is set here. The request entries below carry
					// grant_type refresh_token and the refresh token taken from the
					// "refresh_token" parameter.
					resource.setGrantType("password");//支持客户端刷新条件
					DefaultOAuth2ClientContext clientContext = new DefaultOAuth2ClientContext();
					AccessTokenRequest accessTokenRequest = clientContext.getAccessTokenRequest();
					accessTokenRequest.set("refresh_token",request.getParameter("refresh_token"));
					accessTokenRequest.set("grant_type", "refresh_token");
					OAuth2AccessToken accessToken = (new ResourceOwnerPasswordAccessTokenProvider())
							.obtainAccessToken(resource, accessTokenRequest);
	
					jObject.put("access_token", accessToken.getValue());
	
					jObject.put("client", name);
	
					jObject.put("time", DateUtil.format());
					jObject.put("expiration", DateUtil.format((accessToken.getExpiration()), "yyyy-MM-dd HH:mm:ss"));
					// If the server returns no refresh token, getRefreshToken() is null, this line
					// throws, and the catch turns the request into a 500.
					jObject.put("refresh_token", accessToken.getRefreshToken().getValue());
					//增加加密信息的传输
					if(!CollectionUtils.isEmpty(accessToken.getAdditionalInformation())){
						jObject.put("privateKey", accessToken.getAdditionalInformation().get("privateKey"));
					}
					LoggerBox.BUSINESS_LOGGER.record("4",name+"客户端刷新token");
			 }else{
				//客户端凭证模式获取token
				 ClientCredentialsResourceDetails resource = new ClientCredentialsResourceDetails();
				 // This flow sends only the client's own credentials, and its response has no
				 // refresh_token field.
				 resource.setAccessTokenUri(accessTokenUri);
				 resource.setClientId(name);
				 resource.setId(ResourceServerConfig.RESOURCE_ID);
				 resource.setClientSecret(secret);
				 resource.setScope(Arrays.asList("view"));
				 AccessTokenRequest accessTokenRequest = new DefaultAccessTokenRequest();
				 OAuth2AccessToken accessToken = (new ClientCredentialsAccessTokenProvider()).obtainAccessToken(resource,
						 accessTokenRequest);
				 jObject.put("access_token", accessToken.getValue());
				 jObject.put("client", name);
				 jObject.put("time", DateUtil.format());
				 jObject.put("expiration", DateUtil.format((accessToken.getExpiration()), "yyyy-MM-dd HH:mm:ss"));
				 if(!CollectionUtils.isEmpty(accessToken.getAdditionalInformation())){
					 jObject.put("privateKey", accessToken.getAdditionalInformation().get("privateKey"));
				 }
				 LoggerBox.BUSINESS_LOGGER.record("4",name+"客户端获取token");
			 }
			// Every branch that gets this far returns its JSON with status 200.
			return new ResponseEntity<String>(jObject.toString(), HttpStatus.OK);
		} catch (Exception e) {
			// Any exception, such as URI building errors, validation errors or token endpoint
			// rejections, is logged, and the caller gets only the generic runtime message with
			// status 500.
			LoggerBox.EXCEPTION_LOGGER.record("客户端读取access_token异常", e);
			return new ResponseEntity<String>(ExceptionMessage.RUNTIME_EXCEPTION, HttpStatus.INTERNAL_SERVER_ERROR);
		}

	}

	@Override
	public boolean isAnonymous(Authentication authentication) {
		// Returns true for every argument, null included, without inspecting it.
		return true;
	}

	@Override
	public boolean isRememberMe(Authentication authentication) {
		// Returns false for every argument, so no authentication is treated as remember-me.
		return false;
	}

}
