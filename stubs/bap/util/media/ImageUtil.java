/*
 * Stand-in for the maker's platform class bap.util.media.ImageUtil (not part of this
 * repository): writes a Base64 image to a file.
 */
package bap.util.media;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/**
 * 图片工具
 */
public class ImageUtil {

	/**
	 * 把Base64图片数据（可带"data:image/...;base64,"前缀）写成文件，目录不存在时创建
	 * @return 成功为true；数据为空或不是合法Base64为false
	 */
	public static boolean base64str2File(String base64, String filePath) {
		if (base64 == null || base64.trim().length() == 0 || filePath == null) {
			return false;
		}
		String data = base64.trim();
		int comma = data.indexOf(',');
		if (data.startsWith("data:") && comma > 0) {
			data = data.substring(comma + 1);
		}
		byte[] bytes;
		try {
			bytes = Base64.getMimeDecoder().decode(data.replace(' ', '+'));
		} catch (IllegalArgumentException e) {
			return false;
		}
		File file = new File(filePath);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			return false;
		}
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
