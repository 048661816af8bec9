/*
 * Exposes a POST endpoint that turns a client name and secret into an access token. It calls this
 * server's own /oauth/token with the client-credentials grant, then returns a small JSON document
 * instead of the standard token response. The submitted credentials first go to
 * LoginExtenderService, whose result may replace them. Every outcome answers with HTTP 200, and
 * failures are reported only through a statusCode field in the body.
 */
package bap.pp.strongbox.security.oauth2.controller;

import bap.core.config.util.spring.SpringContextHolder;
import bap.core.logger.LoggerBox;
import bap.pp.main.login.service.LoginExtenderService;
import bap.pp.strongbox.client.domain.ClientDetail;
import bap.pp.strongbox.security.oauth2.config.ResourceServerConfig;
import bap.util.DateUtil;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.oauth2.client.token.DefaultAccessTokenRequest;
import org.springframework.security.oauth2.client.token.grant.client.ClientCredentialsAccessTokenProvider;
import org.springframework.security.oauth2.client.token.grant.client.ClientCredentialsResourceDetails;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/rest/system/token")
public class RESTController {
	
	// 登录扩展服务，用于校验客户端
	private LoginExtenderService loginExtenderService = SpringContextHolder.getBean("loginExtendService");
	
	/**
	 * 
	 * @param name 客户端名称
	 * @param secret 客户端秘钥
	 * @param request 当前请求
	 * @return 返回客户端的token信息
	 */
	@RequestMapping(method = RequestMethod.POST)
	public ResponseEntity<String> getAccessToken(@RequestParam(value = "name", required = true) String name,
										         @RequestParam(value = "secret", required = true) String secret,
										         HttpServletRequest request) {
		try {
			ClientCredentialsResourceDetails resource = new ClientCredentialsResourceDetails();
			String tokenUrl = "http://localhost:" + request.getLocalPort() + request.getContextPath() + "/oauth/token";
			ClientDetail client = loginExtenderService.customerClientValid(name, secret,request);
			// When a ClientDetail comes back, its stored name and secret replace the submitted
			// ones. When null is returned, the submitted values are sent to the token endpoint
			// unchanged.
			if(client != null){
				name = client.getClientName();
				secret = client.getClientSecret();
			} 
			resource.setAccessTokenUri(tokenUrl);
			resource.setClientId(name);
			resource.setId(ResourceServerConfig.RESOURCE_ID);
			resource.setClientSecret(secret);
			// Only the view scope is requested, so the client's registered details must allow it
			// or the token request fails.
			resource.setScope(Arrays.asList("view"));
			ClientCredentialsAccessTokenProvider provider = new ClientCredentialsAccessTokenProvider();
			// Rejected credentials or any HTTP error from the token endpoint surface as an
			// exception here and go to the catch block, so nothing below runs.
			OAuth2AccessToken accessToken = provider.obtainAccessToken(resource, new DefaultAccessTokenRequest());
			accessToken.getExpiration();
			JSONObject json = new JSONObject();
			json.put("access_token", accessToken.getValue());
			json.put("client", name);
			json.put("time", DateUtil.format());
			json.put("expiration", DateUtil.format(accessToken.getExpiration(), "yyyy-MM-dd HH:mm:ss"));
			LoggerBox.BUSINESS_LOGGER.record("4", name + "客户端获取token");
			return new ResponseEntity<String>(json.toString(), HttpStatus.OK);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("客户端读取access_token异常", e);
			// Callers must read statusCode 1001 in the body to detect failure, because the status
			// stays 200.
			return new ResponseEntity<String>("{\"statusCode\":\"1001\",\"errorMessage\":\"执行异常\"}", HttpStatus.OK);
		}
	}
}
