/*
 * Sets up the OAuth2 authorization server that issues and refreshes tokens. Tokens live in one
 * in-memory store that is created here. Password grants are authenticated by the qualified
 * authentication manager, refreshes reload the user through the staff user details service, and
 * each issued token passes through ClientLogTokenEnhancer. Client details come from
 * ClientDetailConfig, and client secrets are checked by Oauth2PasswordEncoderImpl. A custom client
 * filter runs on the token endpoint and is handed the same store instance the endpoints write to.
 */
package bap.pp.strongbox.security.oauth2.config;

import bap.pp.strongbox.security.oauth2.OAuth2ClientAuthenticationFilter;
import bap.pp.strongbox.security.oauth2.service.ClientLogTokenEnhancer;
import bap.pp.strongbox.security.oauth2.service.CustomInMemoryTokenStore;
import bap.pp.strongbox.security.oauth2.service.Oauth2PasswordEncoderImpl;
import bap.pp.strongbox.security.service.StaffUserDetailsService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.oauth2.config.annotation.configurers.ClientDetailsServiceConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configuration.AuthorizationServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableAuthorizationServer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerEndpointsConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerSecurityConfigurer;
import org.springframework.security.oauth2.provider.error.OAuth2AuthenticationEntryPoint;
import org.springframework.security.oauth2.provider.token.TokenStore;

/**
 * 授权服务器配置
 */
@Configuration
@EnableAuthorizationServer
public class AuthorizationServerConfig extends AuthorizationServerConfigurerAdapter {

	/**
	 * Injected by bean name. This single instance authenticates password grants at the endpoints,
	 * is passed to the client filter and becomes the global parent, so swapping it changes all
	 * three.
	 */
	@Autowired
	@Qualifier("authenticationManagerBean")
	private AuthenticationManager authenticationManager;

	/**
	 * 刷新token时按登录名重新加载用户（principal 为 CustomerSecurityUser）
	 */
	@Autowired
	private StaffUserDetailsService staffUserDetailsService;

	/**
	 * 令牌存储，端点与客户端过滤器（刷新token校验）共用
	 */
	private TokenStore tokenStore = new CustomInMemoryTokenStore();

	/**
	 * Spring Security's shared AuthenticationManager (the parent of the resource-server chain, and
	 * method security) is looked up by type when nothing configures it, which fails with two
	 * AuthenticationManager beans (SecurityConfig's and the one above). It is given the one above.
	 */
	@Autowired
	public void configureGlobal(AuthenticationManagerBuilder auth) {
		auth.parentAuthenticationManager(authenticationManager);
	}
	
	/**
	 * 配置端点访问，token的存储方式
	 */
	@Override
	public void configure(AuthorizationServerEndpointsConfigurer endpoints) throws Exception {
		// 将令牌存储到内存
		endpoints.tokenStore(tokenStore).authenticationManager(authenticationManager);
		// token 附带 privateKey 并记录客户端日志
		endpoints.tokenEnhancer(new ClientLogTokenEnhancer()).userDetailsService(staffUserDetailsService);
	}

	/**
	 * 配置客户端详情的来源
	 */
	@Override
	public void configure(ClientDetailsServiceConfigurer client) throws Exception {
		// Every client lookup for every grant goes to a ClientDetailConfig instance created here
		// with new, not one taken from the Spring context.
		client.withClientDetails(new ClientDetailConfig());
	}
	
	@Override
	public void configure(AuthorizationServerSecurityConfigurer security) throws Exception {
		// Secrets sent by clients to /oauth/token are compared through this encoder, so stored
		// client secrets must be in the form it matches against.
		security.passwordEncoder(new Oauth2PasswordEncoderImpl());
		// /oauth/token 的客户端校验（黑白名单、锁定、密码错误锁定、客户端日志），在 Basic 认证之前
		security.addTokenEndpointAuthenticationFilter(new OAuth2ClientAuthenticationFilter(authenticationManager, new OAuth2AuthenticationEntryPoint(), tokenStore));
	}

}
