/*
 * Entity giving, for one ColumnInfo named by columnInfoId, where that column's values start in an
 * import file and the interval between them, plus a validity flag. The link to ColumnInfo is a
 * plain string, so JPA neither loads it nor keeps it in step.
 */
package bap.pp.dict.domain;

import bap.core.annotation.Description;
import bap.core.domain.IdEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * 数据导入规则：字段在导入文件中的起始位置（如A2）与间隔
 */
@Description(value = "数据导入规则")
@Entity
@Table(name = "sys_dict_datarule")
public class DataRule extends IdEntity {

	@Description(value = "字段信息id")
	@Column(name = "columnInfoId", length = 32)
	private String columnInfoId;

	/**
	 * Primitive int, so a rule saved without an interval stores 0.
	 */
	@Description(value = "间隔")
	@Column(name = "intervalValue")
	private int intervalValue;

	/**
	 * Defaults to false. Its accessors are getIsValid/setIsValid, so the bean property is named
	 * isValid.
	 */
	@Description(value = "是否有效")
	@Column(name = "isValid")
	private boolean isValid;

	/**
	 * Cell reference such as "A2", stored as text of up to 32 characters; its format is not
	 * checked here.
	 */
	@Description(value = "起始位置")
	@Column(name = "startingPort", length = 32)
	private String startingPort;

	public String getColumnInfoId() {
		return columnInfoId;
	}

	public void setColumnInfoId(String columnInfoId) {
		this.columnInfoId = columnInfoId;
	}

	public int getIntervalValue() {
		return intervalValue;
	}

	public void setIntervalValue(int intervalValue) {
		this.intervalValue = intervalValue;
	}

	public boolean getIsValid() {
		return isValid;
	}

	public void setIsValid(boolean isValid) {
		this.isValid = isValid;
	}

	public String getStartingPort() {
		return startingPort;
	}

	public void setStartingPort(String startingPort) {
		this.startingPort = startingPort;
	}
}
