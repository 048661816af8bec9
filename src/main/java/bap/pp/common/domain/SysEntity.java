/*
 * Mapped superclass that adds an order code, a soft-delete flag and insert and update time columns
 * to every entity extending it. The fields are protected, so subclasses use them directly. Both
 * times are stored as strings of up to 32 characters, and their format is not checked here.
 * Because the two int columns are primitives, an unset order code or flag is saved as 0.
 */
package bap.pp.common.domain;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

/**
 * 系统实体的公共字段：排序码、删除标识（0有效，1已删除）、插入时间和更新时间
 */
@MappedSuperclass
public abstract class SysEntity {

	@Column(name = "orderCode")
	protected int orderCode;

	@Column(name = "deleted")
	protected int deleted;

	@Column(name = "insertTime", length = 32)
	protected String insertTime;

	@Column(name = "updateTime", length = 32)
	protected String updateTime;

	public int getOrderCode() {
		return orderCode;
	}

	public void setOrderCode(int orderCode) {
		this.orderCode = orderCode;
	}

	public int getDeleted() {
		return deleted;
	}

	public void setDeleted(int deleted) {
		this.deleted = deleted;
	}

	public String getInsertTime() {
		return insertTime;
	}

	public void setInsertTime(String insertTime) {
		this.insertTime = insertTime;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
}
