/*
 * Contract for entities with a string primary key and the descriptive strings used when logging
 * them.
 */
package bap.pp.common.domain;

/**
 * 系统实体接口：主键及用于日志记录的实体描述
 */
public interface IEntity {

	String getId();

	void setId(String id);

	/** 实体主键值 */
	String entityId();

	/** 实体名称 */
	String name();

	/** 实体描述，如"用户" */
	String entityDes();

	/** 主键描述 */
	String entityIdDes();
}
