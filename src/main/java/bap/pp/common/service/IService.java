package bap.pp.common.service;

import bap.core.formbean.Page;

import org.json.JSONException;

/**
 * 分页查询服务接口（REST控制器经ServiceProxy调用）
 */
public interface IService<T> {

	/**
	 * 分页查询
	 * @param page 分页、排序、查询条件
	 * @param id 查询所属的部门ID
	 * @return Page的json字符串
	 */
	String get2JSON(Page page, String id) throws JSONException;

	/**
	 * 分页查询
	 */
	String get2JSON(Page page);
}
