/*
 * Builds and reads the login page's remember-me cookies. getCookie creates the userName, password
 * and isRemPassword cookies, each valid for seven days. getUser reads those cookies back, and
 * deleteCookie issues an empty replacement. Every cookie this class creates goes through
 * createCookie, which URL-encodes the value as UTF-8, sets the path and marks the cookie HttpOnly;
 * getUser decodes with the same charset.
 */
package bap.pp.main.login.service;

import bap.pp.core.staff.domain.Staff;
import bap.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.springframework.stereotype.Service;

/**
 * 记住用户名、是否记住密码的 cookie：userName、password（不存密码，值为空）、isRemPassword
 */
@Service
public class CookieService {

	/**
	 * cookie 保存时间（秒），7天
	 */
	private static final int MAX_AGE = 7 * 24 * 60 * 60;

	/**
	 * 生成本次登录要保存的 cookie
	 *
	 * @param staff         人员
	 * @param path          cookie 路径（上下文路径）
	 * @param isRemPassword 是否记住密码
	 * @return nameCookie、pwCookie、isRemCookie
	 */
	public Map<String, Cookie> getCookie(Staff staff, String path, boolean isRemPassword) {
		Map<String, Cookie> map = new HashMap<String, Cookie>();
		// The map keys nameCookie, pwCookie and isRemCookie differ from the cookie names, and
		// callers look the cookies up by these keys. MAX_AGE is 7*24*60*60 = 604800 seconds.
		map.put("nameCookie", createCookie("userName", staff.getLoginName(), MAX_AGE, path));
		// Always written empty, so no password value ever goes into a cookie.
		map.put("pwCookie", createCookie("password", "", MAX_AGE, path));
		// String.valueOf gives "true" or "false", which getUser returns as text.
		map.put("isRemCookie", createCookie("isRemPassword", String.valueOf(isRemPassword), MAX_AGE, path));
		return map;
	}

	/**
	 * 读取已保存的用户名、密码、是否记住密码
	 *
	 * @return userName、password、isRemPassword，没有的为 null
	 */
	@SuppressWarnings("rawtypes")
	public Map getUser(Cookie[] cookies) {
		Map<String, String> map = new HashMap<String, String>();
		String[] names = {"userName", "password", "isRemPassword"};
		for (String name : names) {
			Cookie cookie = getExistCookie(cookies, name);
			// An absent cookie maps to null. A present one is decoded, so a value stored as "a+b"
			// comes back as "a b".
			map.put(name, cookie == null ? null : decode(cookie.getValue()));
		}
		return map;
	}

	/**
	 * 按名称取 cookie，没有时为 null
	 */
	public Cookie getExistCookie(Cookie[] cookies, String name) {
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				// The first cookie with a matching name wins, and later duplicates are ignored.
				if (cookie.getName().equals(name)) {
					return cookie;
				}
			}
		}
		return null;
	}

	/**
	 * 使 cookie 失效
	 *
	 * @param maxAge 保存时间，0 删除
	 * @param path   cookie 路径（上下文路径）
	 */
	public Cookie deleteCookie(Cookie cookie, int maxAge, String path) {
		if (cookie == null) {
			return null;
		}
		// Browsers replace a cookie only when its name and path match, so pass the path used when
		// the cookie was created; maxAge 0 deletes it.
		return createCookie(cookie.getName(), "", maxAge, path);
	}

	private Cookie createCookie(String name, String value, int maxAge, String path) {
		Cookie cookie = new Cookie(name, encode(value));
		cookie.setMaxAge(maxAge);
		// A null or empty path falls back to "/", making the cookie visible across the whole site.
		cookie.setPath(StringUtil.isEmpty(path) ? "/" : path);
		cookie.setHttpOnly(true);
		return cookie;
	}

	private String encode(String value) {
		try {
			// A null value is written as an empty string, so Cookie never receives null.
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every JVM must support UTF-8, so this only turns the checked exception into an
			// unchecked one.
			throw new IllegalStateException(e);
		}
	}

	private String decode(String value) {
		try {
			// A null input stays null, keeping "no value" distinct from an empty value.
			return value == null ? null : URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
