/*
 * Stand-in for the maker's platform class bap.util.SysInfoUtil (not part of this repository):
 * reads machine identifiers on Windows.
 */
package bap.util;

/**
 * Windows 机器信息（通过 wmic 读取）
 */
public class SysInfoUtil {

	/**
	 * CPU序列号；读取失败返回空串
	 */
	public static String getCpuId() {
		return lastValue(LinuxSysInfoUtil.threadProcess(new String[]{"wmic", "cpu", "get", "ProcessorId"}));
	}

	/**
	 * 硬盘分区的卷序列号
	 * @param drive 盘符，如"C"
	 */
	public static String getHDId(String drive) {
		return lastValue(LinuxSysInfoUtil.threadProcess(new String[]{"wmic", "logicaldisk", "where",
				"DeviceID='" + drive + ":'", "get", "VolumeSerialNumber"}));
	}

	/**
	 * wmic 输出第一行是列名，取其后的第一个非空行
	 */
	private static String lastValue(String output) {
		String[] lines = output.split("\\r?\\n");
		for (int i = 1; i < lines.length; i++) {
			if (lines[i].trim().length() > 0) {
				return lines[i].trim();
			}
		}
		return "";
	}
}
