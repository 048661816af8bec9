/*
 * Persistent grant of a menu or path resource to a user, user group or department, in
 * sys_resource_permission. ownerType and resourceType are primitive ints, so an unset value is
 * stored as 0 and reads as user and menu. The resource link is read-only and is loaded from
 * resourceId.
 */
package bap.pp.strongbox.permission.domain;

import bap.core.annotation.Description;
import bap.core.domain.IdEntity;
import bap.pp.strongbox.resource.domain.Resource;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.DiscriminatorFormula;

/**
 * 资源权限：把一个菜单或资源(resourceId)授予一个持有人(ownerId)。
 * ownerType 0 用户，1 用户组，2 部门；resourceType 0 菜单，1 资源(路径)。
 * The same rows are also read under the HQL name ClientStaffResourcePermission (its subclass).
 * The discriminator is a constant naming that subclass, so both names read every row.
 */
@Description("资源权限")
@Entity
@Table(name = "sys_resource_permission")
@DiscriminatorFormula("'ClientStaffResourcePermission'")
public class ResourcePermission extends IdEntity {

	@Description("持有人id")
	@Column(name = "ownerId")
	private String ownerId;

	@Description("持有人类型：0用户，1用户组，2部门")
	@Column(name = "ownerType")
	private int ownerType;

	@Description("菜单、资源id")
	@Column(name = "resourceId")
	private String resourceId;

	@Description("类型：0菜单，1资源")
	@Column(name = "resourceType")
	private int resourceType;

	@Description("备注")
	@Column(length = 255, name = "remark")
	private String remark;

	/**
	 * Joined on resourceId whatever resourceType says; insertable and updatable are off, so only
	 * resourceId decides what is stored.
	 */
	@Description("菜单、资源")
	@ManyToOne
	@JoinColumn(name = "resourceId", insertable = false, updatable = false)
	private Resource resource;

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public int getOwnerType() {
		return ownerType;
	}

	public void setOwnerType(int ownerType) {
		this.ownerType = ownerType;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public int getResourceType() {
		return resourceType;
	}

	public void setResourceType(int resourceType) {
		this.resourceType = resourceType;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Resource getResource() {
		return resource;
	}

	public void setResource(Resource resource) {
		this.resource = resource;
	}
}
