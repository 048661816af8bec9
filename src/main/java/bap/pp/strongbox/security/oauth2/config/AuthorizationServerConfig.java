package bap.pp.strongbox.security.oauth2.config;

import bap.pp.strongbox.security.oauth2.service.Oauth2PasswordEncoderImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.oauth2.config.annotation.configurers.ClientDetailsServiceConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configuration.AuthorizationServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableAuthorizationServer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerEndpointsConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerSecurityConfigurer;
import org.springframework.security.oauth2.provider.token.store.InMemoryTokenStore;

/**
 * 授权服务器配置
 */
@Configuration
@EnableAuthorizationServer
public class AuthorizationServerConfig extends AuthorizationServerConfigurerAdapter {

	/**
	 * The token endpoints are given this manager, the bean named "authenticationManagerBean".
	 * Without it they do not accept the password grant. Tokens are kept in memory, so they are
	 * lost when the server restarts.
	 */
	@Autowired
	@Qualifier("authenticationManagerBean")
	private AuthenticationManager authenticationManager;
	
	/**
	 * 配置端点访问，token的存储方式
	 */
	@Override
	public void configure(AuthorizationServerEndpointsConfigurer endpoints) throws Exception {
		// 将令牌存储到内存
		endpoints.tokenStore(new InMemoryTokenStore()).authenticationManager(authenticationManager);
	}

	/**
	 * 配置客户端详情的来源
	 */
	@Override
	public void configure(ClientDetailsServiceConfigurer client) throws Exception {
		// Client records are looked up through a ClientDetailConfig that is created here, not
		// injected.
		client.withClientDetails(new ClientDetailConfig());
	}
	
	@Override
	public void configure(AuthorizationServerSecurityConfigurer security) throws Exception {
		// Secrets that clients send to the token endpoint are checked with this encoder.
		security.passwordEncoder(new Oauth2PasswordEncoderImpl());
	}

}
