/*
 * Stand-in for the maker's platform interface bap.core.domain.Idable (not part of this
 * repository): an object with a string id.
 */
package bap.core.domain;

/**
 * 有字符串主键的对象
 */
public interface Idable {

	String getId();

	void setId(String id);
}
