/*
 * Stand-in for the maker's platform class bap.util.LinuxSysInfoUtil (not part of this
 * repository): reads machine identifiers on Linux.
 */
package bap.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Linux 机器信息
 */
public class LinuxSysInfoUtil {

	/**
	 * 读取机器信息的命令：sysID 为系统标识（machine-id），motherbordID 为主板序列号（通常只有root可读）
	 */
	public static Map<String, String[]> linuxcmd = new HashMap<String, String[]>();

	static {
		linuxcmd.put("sysID", new String[]{"cat", "/etc/machine-id"});
		linuxcmd.put("motherbordID", new String[]{"cat", "/sys/class/dmi/id/board_serial"});
	}

	/**
	 * 执行命令并返回标准输出（去掉首尾空白）；失败或超时返回空串
	 */
	public static String threadProcess(String[] cmd) {
		if (cmd == null || cmd.length == 0) {
			return "";
		}
		Process process = null;
		try {
			process = new ProcessBuilder(cmd).redirectErrorStream(false).start();
			process.getOutputStream().close();
			final InputStream err = process.getErrorStream();
			Thread drain = new Thread(new Runnable() {
				@Override
				public void run() {
					byte[] buf = new byte[1024];
					try {
						while (err.read(buf) >= 0) {
							// 丢弃错误输出
						}
					} catch (Exception e) {
						// 忽略
					}
				}
			});
			drain.setDaemon(true);
			drain.start();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream in = process.getInputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) >= 0) {
				out.write(buf, 0, n);
			}
			if (!process.waitFor(10, TimeUnit.SECONDS) || process.exitValue() != 0) {
				return "";
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
		} catch (Exception e) {
			return "";
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
	}
}
