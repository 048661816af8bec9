/*
 * Stand-in for the maker's platform class bap.util.DateUtil (not part of this repository):
 * date formatting.
 */
package bap.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

	/**
	 * 默认格式
	 */
	public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/**
	 * 当前时间，yyyy-MM-dd HH:mm:ss
	 */
	public static String format() {
		return format(new Date(), DEFAULT_PATTERN);
	}

	/**
	 * 当前时间，按给定格式
	 */
	public static String format(String pattern) {
		return format(new Date(), pattern);
	}

	/**
	 * 给定时间，yyyy-MM-dd HH:mm:ss
	 */
	public static String format(Date date) {
		return format(date, DEFAULT_PATTERN);
	}

	/**
	 * 给定时间，按给定格式；时间为null时返回null
	 */
	public static String format(Date date, String pattern) {
		return date == null ? null : new SimpleDateFormat(pattern).format(date);
	}
}
