/*
 * Checks OAuth2 client secrets by hashing. encode looks up the bean named security (SecurityImpl
 * here) from the Spring context on every call and returns its encryption of the raw text. matches
 * encodes the raw secret the same way and compares the result with the stored string, so a null
 * stored secret never matches.
 */
package bap.pp.strongbox.security.oauth2.service;

import bap.core.config.util.spring.SpringContextHolder;
import bap.util.security.ISecurity;

import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * 客户端密码校验：与 ClientDetailService 保存时相同，由 security 组件加密后比较
 */
public class Oauth2PasswordEncoderImpl implements PasswordEncoder {

	@Override
	public String encode(CharSequence rawPassword) {
		ISecurity isecurity = SpringContextHolder.getBean("security");
		return isecurity.encryption(rawPassword.toString());
	}

	@Override
	public boolean matches(CharSequence rawPassword, String encodedPassword) {
		return encodedPassword != null && encodedPassword.equals(encode(rawPassword));
	}
}
