/*
 * Hashes a string with MD5Util.getCrypt under the bean name security; a null input throws
 * NullPointerException before hashing.
 */
package bap.pp.util;

import bap.util.security.ISecurity;
import bap.util.security.MD5Util;

import java.util.Objects;

import org.springframework.stereotype.Component;

/**
 * 密码加密（MD5，32位小写十六进制）
 * <br/>
 * 人员密码、客户端密钥和登录过滤器共用此bean
 */
@Component("security")
public class SecurityImpl implements ISecurity {

	@Override
	public String encryption(String str) {
		return MD5Util.getCrypt(Objects.requireNonNull(str));
	}
}
