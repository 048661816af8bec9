/*
 * Stand-in for the maker's platform class bap.plugins.upload.domain.Attachment (not part of this
 * repository): an uploaded file, and the entity row and field it belongs to.
 */
package bap.plugins.upload.domain;

import bap.core.domain.IdEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * 附件
 * <br/>
 * entityName、fieldName、rowId 记录附件所属的实体类、字段和记录（由 AttachRowService 维护）。
 */
@Entity(name = "Attachment")
@Table(name = "sys_attachment")
public class Attachment extends IdEntity {

	private static final long serialVersionUID = 1L;

	@Column(name = "attachName", length = 255)
	private String attachName;

	@Column(name = "physicalName", length = 255)
	private String physicalName;

	@Column(name = "attachType", length = 32)
	private String attachType;

	@Column(name = "fileName", length = 500)
	private String fileName;

	@Column(name = "uploadTime", length = 32)
	private String uploadTime;

	@Column(name = "entityName", length = 255)
	private String entityName;

	@Column(name = "fieldName", length = 255)
	private String fieldName;

	@Column(name = "rowId", length = 32)
	private String rowId;

	public String getAttachName() {
		return attachName;
	}

	public void setAttachName(String attachName) {
		this.attachName = attachName;
	}

	public String getPhysicalName() {
		return physicalName;
	}

	public void setPhysicalName(String physicalName) {
		this.physicalName = physicalName;
	}

	public String getAttachType() {
		return attachType;
	}

	public void setAttachType(String attachType) {
		this.attachType = attachType;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getUploadTime() {
		return uploadTime;
	}

	public void setUploadTime(String uploadTime) {
		this.uploadTime = uploadTime;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getRowId() {
		return rowId;
	}

	public void setRowId(String rowId) {
		this.rowId = rowId;
	}
}
