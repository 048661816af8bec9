/*
 * Abstract base service that leaves lookup by id to subclasses and passes save and update straight
 * to the inherited baseDao, without checks of its own.
 */
package bap.pp.common.service;

import bap.core.formbean.Page;
import bap.core.service.BaseService;

/**
 * 服务基类：按主键取得对象，保存、更新对象
 */
public abstract class IServiceImpl<T> extends BaseService {

	/**
	 * 根据编号取得对象
	 */
	public abstract T get(String id);

	/**
	 * 保存对象
	 */
	public void save(T entity) {
		baseDao.save(entity);
	}

	/**
	 * 更新对象
	 */
	public void update(T entity) {
		baseDao.update(entity);
	}

	/**
	 * 不带部门的分页查询，未实现，返回null
	 */
	public String get2JSON(Page page) {
		return null;
	}
}
