/*
 * Persistent link from one staff member to one department they may access, in sys_dept_permission;
 * deptId is the written key and dept is a read-only view loaded from it.
 */
package bap.pp.strongbox.permission.domain;

import bap.core.annotation.Description;
import bap.core.domain.IdEntity;
import bap.pp.core.department.domain.Department;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * 员工可访问的部门（部门权限）
 */
@Description("部门权限")
@Entity
@Table(name = "sys_dept_permission")
public class DeptPermission extends IdEntity {

	@Description("员工id")
	@Column(name = "staffId")
	private String staffId;

	@Description("部门id")
	@Column(name = "deptId")
	private String deptId;

	/**
	 * Neither inserted nor updated; after setDeptId this field keeps its old value until the row
	 * is reloaded.
	 */
	@Description("部门")
	@ManyToOne
	@JoinColumn(name = "deptId", insertable = false, updatable = false)
	private Department dept;

	public String getStaffId() {
		return staffId;
	}

	public void setStaffId(String staffId) {
		this.staffId = staffId;
	}

	public String getDeptId() {
		return deptId;
	}

	public void setDeptId(String deptId) {
		this.deptId = deptId;
	}

	public Department getDept() {
		return dept;
	}

	public void setDept(Department dept) {
		this.dept = dept;
	}
}
