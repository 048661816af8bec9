/*
 * Persistent menu category in sys_resource_menutype, holding a display name and an integer order
 * key.
 */
package bap.pp.strongbox.resource.domain;

import bap.core.annotation.Description;
import bap.core.domain.IdEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * 菜单分类，Resource.menuTypeId 指向这里的 id
 */
@Description("菜单分类")
@Entity
@Table(name = "sys_resource_menutype")
public class ResourceMenuType extends IdEntity {

	@Description("分类名称")
	@Column(length = 255, name = "name")
	private String name;

	/**
	 * A primitive, so a category saved without an order value is stored with 0.
	 */
	@Description("排序")
	@Column(name = "orderCode")
	private int orderCode;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOrderCode() {
		return orderCode;
	}

	public void setOrderCode(int orderCode) {
		this.orderCode = orderCode;
	}
}
