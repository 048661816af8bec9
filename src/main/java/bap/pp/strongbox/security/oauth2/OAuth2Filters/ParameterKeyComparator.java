/*
 * Orders parameter names with String.compareTo, so uppercase letters sort before lowercase and
 * Zeta comes before alpha.
 */
package bap.pp.strongbox.security.oauth2.OAuth2Filters;

import java.util.Comparator;

/**
 * 请求参数名排序：按参数名的字典序（ASCII）升序，签名串按此顺序拼接
 */
public class ParameterKeyComparator implements Comparator<String> {

	@Override
	public int compare(String key1, String key2) {
		return key1.compareTo(key2);
	}
}
