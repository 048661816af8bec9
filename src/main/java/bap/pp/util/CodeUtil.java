/*
 * Builds random strings of digits and ASCII letters: each position draws one of the 62 characters
 * of MIX_CHARS from a shared SecureRandom, so getRandemMixStr(6) gives six such characters.
 */
package bap.pp.util;

import java.security.SecureRandom;

/**
 * 随机码工具
 */
public class CodeUtil {

	private static final String MIX_CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * 生成由数字和大小写字母组成的随机字符串
	 * @param length 长度
	 */
	public static String getRandemMixStr(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(MIX_CHARS.charAt(RANDOM.nextInt(MIX_CHARS.length())));
		}
		return sb.toString();
	}
}
