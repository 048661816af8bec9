/*
 * JPA entity for the sys_department_append table that holds only its primary key: a string of at
 * most 32 characters in the departmentId column, the same value as the department's own id.
 */
package com.dvp.system.department.domain;

import bap.core.annotation.Description;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 部门附加属性
 * <br/>
 * 与部门共用主键（departmentId即部门id），Department.append以主键关联
 */
@Description(value = "部门附加属性")
@Entity
@Table(name = "sys_department_append")
public class DeptAppend implements Serializable {

	@Description(value = "部门Id")
	@Id
	@Column(name = "departmentId", length = 32)
	private String departmentId;

	public String getDepartmentId() {
		return departmentId;
	}

	public void setDepartmentId(String departmentId) {
		this.departmentId = departmentId;
	}
}
