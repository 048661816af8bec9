package bap.pp.util;

import bap.util.security.ISecurity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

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
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
