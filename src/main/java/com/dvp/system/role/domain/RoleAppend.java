/*
 * JPA entity for the sys_role_append table whose only column is its key, roleId, a string of at
 * most 32 characters equal to the role's own id.
 */
package com.dvp.system.role.domain;

import bap.core.annotation.Description;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 用户组附加属性
 * <br/>
 * 与用户组共用主键（roleId即用户组id），Role.append以主键关联
 */
@Description(value = "用户组附加属性")
@Entity
@Table(name = "sys_role_append")
public class RoleAppend implements Serializable {

	@Description(value = "用户组Id")
	@Id
	@Column(name = "roleId", length = 32)
	private String roleId;

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}
}
