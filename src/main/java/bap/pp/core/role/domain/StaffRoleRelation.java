/*
 * Join entity for the staff-to-role table, with a composite key made of staffId and roleId. It
 * also carries read-only lazy links to the Staff and Role rows that those ids name. Writes go
 * through the two id fields only. The links are for navigation in queries, such as
 * StaffRoleService's lookup of roles by staff.
 */
package bap.pp.core.role.domain;

import bap.core.annotation.Description;
import bap.pp.core.staff.domain.Staff;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * 人员与用户组关系，即Role.staffs所用的中间表sys_staffrole
 * <br/>
 * 主键为(staffId, roleId)
 */
@Description(value = "人员用户组关系")
@Entity(name = "StaffRoleRelation")
@Table(name = "sys_staffrole")
public class StaffRoleRelation implements Serializable {

	@Description(value = "人员Id")
	@Id
	@Column(name = "staffId", length = 32)
	private String staffId;

	@Description(value = "用户组Id")
	@Id
	@Column(name = "roleId", length = 32)
	private String roleId;

	/**
	 * 只读，由staffId维护
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "staffId", insertable = false, updatable = false)
	private Staff staff;

	/**
	 * 只读，由roleId维护
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "roleId", insertable = false, updatable = false)
	private Role role;

	public StaffRoleRelation() {
	}

	/**
	 * Only the two ids are needed to insert a link; staff and role stay null until the row is
	 * loaded.
	 */
	public StaffRoleRelation(String staffId, String roleId) {
		this.staffId = staffId;
		this.roleId = roleId;
	}

	public String getStaffId() {
		return staffId;
	}

	public void setStaffId(String staffId) {
		this.staffId = staffId;
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public Staff getStaff() {
		return staff;
	}

	public Role getRole() {
		return role;
	}

	@Override
	public int hashCode() {
		// Hashes the comma-joined pair, for example "s1,r1", so equal pairs always share a hash
		// code.
		return (staffId + "," + roleId).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof StaffRoleRelation)) {
			return false;
		}
		StaffRoleRelation o = (StaffRoleRelation) obj;
		// String.valueOf turns a null id into the text "null" on both sides. Null ids therefore
		// compare equal, matching hashCode's concatenation.
		return String.valueOf(staffId).equals(String.valueOf(o.staffId))
				&& String.valueOf(roleId).equals(String.valueOf(o.roleId));
	}
}
