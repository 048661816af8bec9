/*
 * Stand-in for the maker's platform class bap.core.domain.IdEntity (not part of this
 * repository): the mapped superclass of entities with a 32-character uuid primary key.
 */
package bap.core.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.GenericGenerator;

/**
 * 以uuid字符串为主键的实体基类
 */
@MappedSuperclass
public class IdEntity implements Idable, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(generator = "uuid")
	@GenericGenerator(name = "uuid", strategy = "uuid")
	@Column(name = "id", length = 32)
	protected String id;

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}
}
