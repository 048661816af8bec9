/*
 * Stand-in for the maker's platform class bap.util.StringUtil (not part of this repository):
 * string checks.
 */
package bap.util;

/**
 * 字符串工具
 */
public class StringUtil {

	/**
	 * null 或长度为0
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/**
	 * null、长度为0或只有空白字符
	 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * 去掉全部空白字符（包括中间的），null 返回 null
	 */
	public static String trimAll(String str) {
		return str == null ? null : str.replaceAll("\\s+", "");
	}
}
