/*
 * Stand-in for the maker's platform class bap.core.dao.cache.CacheContract (not part of this
 * repository): the cache marks that BaseDao queries take as their first argument.
 */
package bap.core.dao.cache;

/**
 * 查询缓存约定
 */
public enum CacheContract {

	/**
	 * 查询结果可进入查询缓存
	 */
	CACHEABLE
}
