/*
 * Stand-in for the maker's platform class bap.util.properties.PropertiesUtil (not part of this
 * repository): reads a value from a properties file on the classpath.
 */
package bap.util.properties;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * 属性文件工具
 */
public class PropertiesUtil {

	/**
	 * 从类路径上的属性文件（UTF-8）读取值
	 * @param file 文件名，如"contextVariables.properties"
	 * @param key 键
	 * @return 去掉首尾空白的值；文件或键不存在时返回null
	 */
	public static String getValue(String file, String key) {
		String name = file.startsWith("/") ? file.substring(1) : file;
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = PropertiesUtil.class.getClassLoader();
		}
		InputStream in = loader.getResourceAsStream(name);
		if (in == null) {
			in = PropertiesUtil.class.getClassLoader().getResourceAsStream(name);
		}
		if (in == null) {
			return null;
		}
		Properties properties = new Properties();
		try {
			properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// 忽略
			}
		}
		String value = properties.getProperty(key);
		return value == null ? null : value.trim();
	}
}
