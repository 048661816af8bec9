/*
 * Adds a privateKey entry to each issued OAuth2 access token and records the issuance as a saved
 * ClientLog. enhance replaces the token's additional information, classifies the grant from the
 * request parameters and the user authentication, then saves the log through a BaseDao taken from
 * the Spring context.
 */
package bap.pp.strongbox.security.oauth2.service;

import bap.core.config.util.spring.SpringContextHolder;
import bap.core.dao.BaseDao;
import bap.pp.strongbox.client.domain.ClientLog;
import bap.pp.util.CodeUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.security.oauth2.common.DefaultOAuth2AccessToken;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.OAuth2Request;
import org.springframework.security.oauth2.provider.token.TokenEnhancer;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;

/**
 * 自定义token，并且记录登录日志
 */
public class ClientLogTokenEnhancer implements TokenEnhancer { 
	
	@Override
	public OAuth2AccessToken enhance(OAuth2AccessToken accessToken, OAuth2Authentication authentication) {
		// Assumes the token service passes a DefaultOAuth2AccessToken; any other implementation
		// fails this cast.
		DefaultOAuth2AccessToken token = (DefaultOAuth2AccessToken) accessToken;

		Map<String, Object> additionalInformation = new LinkedHashMap<String, Object>();
		additionalInformation.put("privateKey", CodeUtil.getRandemMixStr(16));
		token.setAdditionalInformation(additionalInformation);

		BaseDao baseDao = SpringContextHolder.getBean(BaseDao.class);

		OAuth2Request oAuth2Request = authentication.getOAuth2Request();
		Map<String, String> requestParamMap = oAuth2Request.getRequestParameters();

		ClientLog clientLog = new ClientLog();

		// Only a password-grant request that carries a user reaches the inner test, where a
		// PreAuthenticatedAuthenticationToken user is logged as refresh_token; everything else,
		// including no user at all, is logged as client_credentials.
		if (authentication.getUserAuthentication() != null && "password".equals(requestParamMap.get("grant_type"))) {
			if (authentication.getUserAuthentication() instanceof PreAuthenticatedAuthenticationToken) {
				clientLog.setGrant_type("refresh_token");
			} else {
				clientLog.setGrant_type("password");
			}
		} else {
			clientLog.setGrant_type("client_credentials");
		}

		clientLog.setLoginName(requestParamMap.get("username"));
		clientLog.setClientName(oAuth2Request.getClientId());
		clientLog.setIftrust(false);
		clientLog.setScope(requestParamMap.get("scope"));
		// An exception from save escapes enhance, so no token is returned.
		baseDao.save(clientLog);
		return token;
	}
}
