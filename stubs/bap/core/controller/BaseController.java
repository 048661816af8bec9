/*
 * Stand-in for the maker's platform class bap.core.controller.BaseController (not part of this
 * repository): the base of the controllers, giving them the common DAO.
 */
package bap.core.controller;

import bap.core.dao.BaseDao;

import javax.annotation.Resource;

/**
 * 控制器基类
 */
public class BaseController {

	@Resource
	protected BaseDao baseDao;
}
