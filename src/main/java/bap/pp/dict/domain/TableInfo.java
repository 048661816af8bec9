/*
 * Entity naming a table registered for data import, with its description. ColumnInfo rows refer
 * back to it through their tableInfoId string.
 */
package bap.pp.dict.domain;

import bap.core.annotation.Description;
import bap.core.domain.IdEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * 数据导入的表信息
 */
@Description(value = "表信息")
@Entity
@Table(name = "sys_dict_tableinfo")
public class TableInfo extends IdEntity {

	/**
	 * Holds up to 255 characters; uniqueness is not enforced by this mapping.
	 */
	@Description(value = "表名")
	@Column(name = "name", length = 255)
	private String name;

	@Description(value = "表说明")
	@Column(name = "description", length = 255)
	private String description;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
