/*
 * Stand-in for the maker's platform interface bap.util.security.ISecurity (not part of this
 * repository): the password encryption of the "security" bean (implemented in src/main/java).
 */
package bap.util.security;

/**
 * 密码加密
 */
public interface ISecurity {

	/**
	 * 加密（不可逆），同一明文结果相同
	 */
	String encryption(String str);
}
