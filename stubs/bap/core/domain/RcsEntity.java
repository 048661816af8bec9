/*
 * Stand-in for the maker's platform interface bap.core.domain.RcsEntity (not part of this
 * repository): the entities Staff, Department and Role expose a key/value pair through it.
 */
package bap.core.domain;

/**
 * 可按"字段-键-值"方式引用的实体
 */
public interface RcsEntity {

	/**
	 * 显示用的字段名
	 */
	String getRcsField();

	/**
	 * 键（主键）
	 */
	Object getRcsKey();

	/**
	 * 值（显示值）
	 */
	Object getRcsValue();
}
