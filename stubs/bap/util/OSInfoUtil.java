/*
 * Stand-in for the maker's platform class bap.util.OSInfoUtil (not part of this repository):
 * which operating system the JVM runs on.
 */
package bap.util;

/**
 * 操作系统信息
 */
public class OSInfoUtil {

	public static EPlatform getOSname() {
		String os = System.getProperty("os.name", "").toLowerCase();
		if (os.contains("windows")) {
			return EPlatform.Windows;
		}
		if (os.contains("linux")) {
			return EPlatform.Linux;
		}
		return EPlatform.Others;
	}
}
