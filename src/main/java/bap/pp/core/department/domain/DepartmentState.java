/*
 * Entity holding one department's counts of child staff, sub-departments and roles. It is keyed by
 * the department id itself, so each department has at most one row. The counts are plain ints that
 * start at 0, and nothing here keeps them in step with the actual children.
 */
package bap.pp.core.department.domain;

import bap.core.annotation.Description;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 部门统计：下级人员、部门、用户组个数
 * <br/>
 * 与部门共用主键（departmentId即部门id），Department.state以主键关联
 */
@Description(value = "部门统计")
@Entity(name = "DepartmentState")
@Table(name = "sys_department_state")
public class DepartmentState implements Serializable {

	/**
	 * Assigned key with no generator: the caller sets it to the department's id before saving.
	 */
	@Description(value = "部门Id")
	@Id
	@Column(name = "departmentId", length = 32)
	private String departmentId;

	/**
	 * Primitive int, so a row saved without counts stores 0 rather than null.
	 */
	@Description(value = "人员个数")
	@Column(name = "childStaffNum")
	private int childStaffNum;

	@Description(value = "子部门个数")
	@Column(name = "childDeptNum")
	private int childDeptNum;

	@Description(value = "用户组个数")
	@Column(name = "childRoleNum")
	private int childRoleNum;

	public String getDepartmentId() {
		return departmentId;
	}

	public void setDepartmentId(String departmentId) {
		this.departmentId = departmentId;
	}

	public int getChildStaffNum() {
		return childStaffNum;
	}

	public void setChildStaffNum(int childStaffNum) {
		this.childStaffNum = childStaffNum;
	}

	public int getChildDeptNum() {
		return childDeptNum;
	}

	public void setChildDeptNum(int childDeptNum) {
		this.childDeptNum = childDeptNum;
	}

	public int getChildRoleNum() {
		return childRoleNum;
	}

	public void setChildRoleNum(int childRoleNum) {
		this.childRoleNum = childRoleNum;
	}
}
