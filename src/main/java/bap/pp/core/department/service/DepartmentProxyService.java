/*
 * Pass-through proxy for department paging. Both get2JSON overloads return null, so ServiceProxy
 * always falls through to the real department service.
 */
package bap.pp.core.department.service;

import bap.core.formbean.Page;
import bap.pp.common.service.IService;
import bap.pp.core.department.domain.Department;

import org.springframework.stereotype.Service;

/**
 * 部门代理类。部门的分页查询无需转换，返回null，由ServiceProxy交给DepartmentService处理
 */
@Service("departmentproxy")
public class DepartmentProxyService implements IService<Department> {

	@Override
	public String get2JSON(Page page, String parentId) {
		return null;
	}

	@Override
	public String get2JSON(Page page) {
		return null;
	}
}
