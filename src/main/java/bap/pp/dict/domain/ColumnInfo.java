/*
 * Entity describing one column of a table registered for data import. It points to its TableInfo
 * through the plain tableInfoId string rather than a mapped relation, so nothing here loads or
 * checks that table. Two flags mark whether the column is merged and whether it identifies a
 * record.
 */
package bap.pp.dict.domain;

import bap.core.annotation.Description;
import bap.core.domain.IdEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * 数据导入的字段信息
 */
@Description(value = "字段信息")
@Entity
@Table(name = "sys_dict_columninfo")
public class ColumnInfo extends IdEntity {

	@Description(value = "字段名")
	@Column(name = "name", length = 255)
	private String name;

	@Description(value = "字段说明")
	@Column(name = "description", length = 255)
	private String description;

	/**
	 * Primitive boolean, so it defaults to false. Because its accessors are
	 * getIsMarged/setIsMarged, the bean property is named isMarged.
	 */
	@Description(value = "是否合并")
	@Column(name = "isMarged")
	private boolean isMarged;

	/**
	 * Flags the column whose values identify a record; defaults to false.
	 */
	@Description(value = "是否标识字段")
	@Column(name = "markColumn")
	private boolean markColumn;

	/**
	 * Holds the TableInfo id as text only; deleting that TableInfo does not touch this row through
	 * JPA.
	 */
	@Description(value = "表信息id")
	@Column(name = "tableInfoId", length = 32)
	private String tableInfoId;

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

	public boolean getIsMarged() {
		return isMarged;
	}

	public void setIsMarged(boolean isMarged) {
		this.isMarged = isMarged;
	}

	public boolean getMarkColumn() {
		return markColumn;
	}

	public void setMarkColumn(boolean markColumn) {
		this.markColumn = markColumn;
	}

	public String getTableInfoId() {
		return tableInfoId;
	}

	public void setTableInfoId(String tableInfoId) {
		this.tableInfoId = tableInfoId;
	}
}
