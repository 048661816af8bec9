/*
 * Stand-in for the maker's platform class bap.util.security.Base64Util (not part of this
 * repository): Base64 through the JDK.
 */
package bap.util.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64工具
 * <br/>
 * 编码用URL安全字母表（- _）且不补=，结果可直接放进URL路径；解码两种字母表都接受。
 */
public class Base64Util {

	/**
	 * UTF-8 字节编码；null 返回 null
	 */
	public static String encode(String str) {
		return str == null ? null
				: Base64.getUrlEncoder().withoutPadding().encodeToString(str.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * 同 encode
	 */
	public String encryption(String str) {
		return encode(str);
	}

	/**
	 * 解码为 UTF-8 字符串；null 返回 null，不是合法Base64时抛 IllegalArgumentException
	 */
	public String decryption(String str) {
		if (str == null) {
			return null;
		}
		String text = str.trim().replace('+', '-').replace('/', '_');
		while (text.endsWith("=")) {
			text = text.substring(0, text.length() - 1);
		}
		return new String(Base64.getUrlDecoder().decode(text), StandardCharsets.UTF_8);
	}
}
