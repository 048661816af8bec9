/*
 * JPA entity for a duty (job title) stored in sys_duty with a generated id and a name.
 */
package bap.pp.core.duty.domain;

import bap.core.annotation.Description;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

/**
 * 职务
 */
@Description(value = "职务")
@Entity
@Table(name = "sys_duty")
public class Duty implements Serializable {

	/**
	 * Hibernate's uuid strategy fills this 32-character hex id at save time, so leave it null on
	 * new objects.
	 */
	@Description(value = "主键")
	@Id
	@GeneratedValue(generator = "UIDGenerator")
	@GenericGenerator(name = "UIDGenerator", strategy = "uuid")
	@Column(name = "id", length = 32)
	private String id;

	/**
	 * Holds up to 255 characters; nothing here requires it to be present or unique.
	 */
	@Description(value = "名称")
	@Column(name = "name", length = 255)
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
