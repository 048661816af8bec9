/*
 * JPA entity for sys_staff_append whose only column is its key, staffId, up to 32 characters and
 * equal to the staff's id.
 */
package com.dvp.system.staff.domain;

import bap.core.annotation.Description;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 人员附加属性
 * <br/>
 * 与人员共用主键（staffId即人员id），Staff.append以主键关联
 */
@Description(value = "人员附加属性")
@Entity
@Table(name = "sys_staff_append")
public class StaffAppend implements Serializable {

	@Description(value = "人员Id")
	@Id
	@Column(name = "staffId", length = 32)
	private String staffId;

	public String getStaffId() {
		return staffId;
	}

	public void setStaffId(String staffId) {
		this.staffId = staffId;
	}

	/** 主键，即人员id */
	public String getId() {
		return staffId;
	}

	public void setId(String id) {
		this.staffId = id;
	}
}
