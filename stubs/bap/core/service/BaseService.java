/*
 * Stand-in for the maker's platform class bap.core.service.BaseService (not part of this
 * repository): the base of the services, giving them the common DAO.
 */
package bap.core.service;

import bap.core.dao.BaseDao;

import javax.annotation.Resource;

/**
 * 服务基类
 */
public class BaseService {

	@Resource
	protected BaseDao baseDao;
}
