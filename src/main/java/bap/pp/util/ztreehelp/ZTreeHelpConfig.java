/*
 * Registers three separate ZTreeMapHelper instances, one each for Department, Staff and Role,
 * whose bean names come from the method names ztreeDeptHelp, ztreeStaffHelp and ztreeRoleHelp.
 */
package bap.pp.util.ztreehelp;

import bap.pp.core.department.domain.Department;
import bap.pp.core.role.domain.Role;
import bap.pp.core.staff.domain.Staff;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 部门、人员、用户组树节点帮助类bean，按字段名注入
 */
@Configuration
public class ZTreeHelpConfig {

	@Bean
	public ZTreeMapHelper<Department> ztreeDeptHelp() {
		return new ZTreeMapHelper<Department>();
	}

	@Bean
	public ZTreeMapHelper<Staff> ztreeStaffHelp() {
		return new ZTreeMapHelper<Staff>();
	}

	@Bean
	public ZTreeMapHelper<Role> ztreeRoleHelp() {
		return new ZTreeMapHelper<Role>();
	}
}
