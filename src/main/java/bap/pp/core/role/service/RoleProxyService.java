/*
 * Pass-through proxy for role paging. Both get2JSON overloads return null, so ServiceProxy always
 * falls through to the real role service.
 */
package bap.pp.core.role.service;

import bap.core.formbean.Page;
import bap.pp.common.service.IService;
import bap.pp.core.role.domain.Role;

import org.springframework.stereotype.Service;

/**
 * 用户组代理类。用户组的分页查询无需转换，返回null，由ServiceProxy交给RoleService处理
 */
@Service("roleproxy")
public class RoleProxyService implements IService<Role> {

	@Override
	public String get2JSON(Page page, String departmentId) {
		return null;
	}

	@Override
	public String get2JSON(Page page) {
		return null;
	}
}
