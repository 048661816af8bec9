/*
 * Stand-in for the maker's platform class bap.util.security.AESUtil (not part of this
 * repository): AES encryption through the JDK.
 */
package bap.util.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密
 * <br/>
 * 密钥为种子 UTF-8 字节 SHA-256 的前16字节（AES-128），AES/ECB/PKCS5Padding，结果为大写十六进制。
 * 同一种子、同一明文结果相同。
 */
public class AESUtil {

	private final SecretKeySpec key;

	public AESUtil(String seed) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
			this.key = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 加密；null 返回 null
	 */
	public String encryption(String str) {
		if (str == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] out = cipher.doFinal(str.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : out) {
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
