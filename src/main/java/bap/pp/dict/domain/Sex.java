/*
 * Dictionary entity that maps a sex code to its display name and is keyed by the code itself.
 */
package bap.pp.dict.domain;

import bap.core.annotation.Description;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 性别字典（1男，2女）
 */
@Description(value = "性别")
@Entity
@Table(name = "sys_dict_sex")
public class Sex implements Serializable {

	/**
	 * Assigned key with no generator: the caller must set the code before saving, and a second row
	 * with the same code conflicts.
	 */
	@Description(value = "性别编码")
	@Id
	@Column(name = "code", length = 32)
	private String code;

	@Description(value = "名称")
	@Column(name = "name", length = 255)
	private String name;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
