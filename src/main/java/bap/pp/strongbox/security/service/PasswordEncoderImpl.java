/*
 * Compares login passwords without transforming them: encode only turns the text into a String,
 * and matches is a plain equality check that returns false whenever either side is null.
 */
package bap.pp.strongbox.security.service;

import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * 登录密码比对
 * <p>
 * 登录过滤器（CustomUsernamePasswordFilter）已用 security bean 把输入的密码加密，
 * 库中保存的也是同样加密后的密码，所以这里原样比较，不再加密。
 */
public class PasswordEncoderImpl implements PasswordEncoder {

	@Override
	public String encode(CharSequence rawPassword) {
		return rawPassword == null ? null : rawPassword.toString();
	}

	@Override
	public boolean matches(CharSequence rawPassword, String encodedPassword) {
		return rawPassword != null && encodedPassword != null && encodedPassword.equals(rawPassword.toString());
	}
}
