/*
 * A JPA entity mapped to the sys_department table that holds a department's name, type, short
 * name, description and parent link, plus stored path columns (parentIds, parentNames, levelNum).
 * Transient fields carry display state that is never persisted: open and isParent flags and counts
 * of child departments, staff and roles. The same object feeds zTree rendering through the node
 * methods, change logging through entityId and entityDes, and JSON output through toJSONString.
 * Equality and hashing depend only on id.
 */
package bap.pp.core.department.domain;

import bap.core.annotation.Description;
import bap.core.domain.Idable;
import bap.core.domain.RcsEntity;
import bap.core.domain.log.Recordable;
import bap.pp.common.domain.IEntity;
import bap.pp.common.domain.SysEntity;
import bap.pp.core.access.domain.AccessInterface;
import bap.pp.util.ztreehelp.ZTreeMap;
import bap.util.json.AliJSONUtil;

import com.dvp.system.department.domain.DeptAppend;

import java.io.Serializable;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.GenericGenerator;
import org.json.JSONString;

/**
 * Dynamic insert and update make Hibernate write only the columns that need it. The READ_WRITE
 * cache strategy lets cached rows be updated.
 */
@Description(value = "部门")
@Entity(name = "Department")
@Table(name = "sys_department")
@DynamicInsert(true)
@DynamicUpdate(true)
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Department extends SysEntity
		implements IEntity, ZTreeMap, AccessInterface, Recordable, Comparable<Department>, Serializable , RcsEntity, Idable
  , JSONString{
	
	/**
	 * Not persisted. It is returned by entityDes() and can be replaced through the one-argument
	 * constructor or setEntityDes.
	 */
	@Transient
	private String entityDes = "部门";
	
	public Boolean getTreeOpen() {
		return treeOpen;
	}

	public void setTreeOpen(Boolean treeOpen) {
		this.treeOpen = treeOpen;
	}

	/**
	 * Null means the flag was never set. It is kept apart from the primitive open flag that
	 * getOpen reports.
	 */
	@Transient
	private Boolean treeOpen = null;
	
	/**
	 * When left null, parentNode() falls back to childDeptNum.
	 */
	@Transient
	private Boolean isParent = null;

	
	public Boolean getIsParent() {
		return isParent;
	}

	public void setLevelNum(String levelNum) {
		this.levelNum = levelNum;
	}

	@Description(value = "主键")
	@Id
	@GeneratedValue(generator = "UIDGenerator")
	@GenericGenerator(name = "UIDGenerator", strategy = "uuid")
	@Column(name = "id", length = 32)
	private String id;

	@Description(value = "名称")
	@Column(name = "name", length = 255)
	private String name;

	@Description(value = "类型（0机构,1部门）")
	@Column(name = "type", length = 255)
	private String type;

	@Description(value = "简称")
	@Column(name = "jCh", length = 255)
	private String jCh;

	@Description(value = "描述")
	@Column(name = "description", length = 255)
	private String description;

	/**
	 * This is the only writable mapping of the parentId column, so a parent change is persisted
	 * through setParentId, not setParent.
	 */
	@Description(value = "父部门Id")
	@Column(name = "parentId", length = 32)
	private String parentId;

	/**
	 * This maps the same parentId column read-only and loads lazily. Assigning it changes nothing
	 * in the database.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "parentId", insertable = false, updatable = false, nullable = true)
	private Department parent;

	/**
	 * This shares the primary key, so the related DeptAppend row has the same id as this
	 * department.
	 */
	@OneToOne
	@PrimaryKeyJoinColumn
	private DeptAppend append;
	
	/**
	 * This is joined by primary key in the same way as append.
	 */
	@OneToOne
	@PrimaryKeyJoinColumn
	private DepartmentState state;

	/**
	 * A stored path kept in this row rather than computed from parent, so it is only as current as
	 * whoever last set it.
	 */
	@Description(value = "所有父部门id")
	@Column(name = "parentIds", length = 4000)
	private String parentIds;

	@Description(value = "部门路径")
	@Column(name = "parentNames", length = 4000)
	private String parentNames;//部门路径
	
	@Description(value = "部门层次数")
	@Column(name = "levelNum", length = 32)
	private String levelNum;
	
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public int getDeleted() {
		return deleted;
	}

	@Override
	public void setDeleted(int deleted) {
		this.deleted = deleted;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getjCh() {
		return jCh;
	}

	public void setjCh(String jCh) {
		this.jCh = jCh;
	}

	public Department getParent() {
		return parent;
	}

	public void setParent(Department parent) {
		this.parent = parent;
	}

	public DeptAppend getAppend() {
		return append;
	}

	public void setAppend(DeptAppend append) {
		this.append = append;
	}

	public DepartmentState getState() {
		return state;
	}

	public void setState(DepartmentState state) {
		this.state = state;
	}

	public String getParentIds() {
		return parentIds;
	}

	public void setParentIds(String parentIds) {
		this.parentIds = parentIds;
	}

	public String getParentNames() {
		return parentNames;
	}

	public void setParentNames(String parentNames) {
		this.parentNames = parentNames;
	}

	/**
	 * Reading parent.getName() may trigger a lazy load of the parent row.
	 */
	@Override
	public String toString() {
		if (this.parent == null) {
			return "部门名称为：" + name + "，无父部门";
		}
		return "部门名称为：" + name + "，父部门名称：" + this.parent.getName();
	}

	/**
	 * Uses only this row's own fields, so it never touches the lazy parent.
	 */
	public String toLocalString() {
		return "id:" + id + ",name:" + name + ",deleted:" + deleted + ",jch:" + jCh + ",type:" + type;
	}

	@Override
	public String entityId() {
		return id;
	}

	@Override
	public String name() {
		return name;
	}

	public boolean isDetailRecord() {
		return true;
	}

	public String deptTreeName() {
		return this.getParentNames();
	}

	@Override
	public String entityDes() {
		return entityDes;
	}

	@Override
	public String entityIdDes() {
		return "id";
	}

	/**
	 * Ordering comes from orderCode by subtraction. For example, 3 against 5 gives -2, so lower
	 * codes sort first. Equal codes fall back to the id, so only the same id returns 0.
	 */
	@Override
	public int compareTo(Department o) {
		int thisOrder = this.orderCode;
		int otherOrder = o.getOrderCode();
		if (thisOrder == otherOrder) {
			return String.valueOf(this.id).compareTo(String.valueOf(o.getId()));
		} else {
			return thisOrder - otherOrder;
		}
	}

	public void setEntityDes(String entityDes) {
		this.entityDes = entityDes;
	}

	@Override
	public String nodeIcon() {
		return "base/plugins/zTree_v3/metroStyle/img/division.png";
	}

	@Override
	public String nodeId() {
		return id;
	}

	@Override
	public String nodeName() {
		return name;
	}

	@Override
	public String nodePid() {
		return parentId;
	}

	@Override
	public String nodeType() {
		return "dept";
	}

	/**
	 * An explicitly set flag wins. Otherwise the child count decides: isParent null with
	 * childDeptNum 2 gives true, and with 0 gives false.
	 */
	@Override
	public boolean parentNode() {
		if (isParent != null) {
			return isParent;
		} else {
			return childDeptNum > 0;
		}
	}

	@Override
	public void setIsParent(Boolean isParent) {
		this.isParent = isParent;
	}

	@Override
	public boolean getOpen() {
		return open;
	}
	
	public void setOpen(boolean open) {
		this.open = open;
	}

	public String getLevelNum() {
		return levelNum;
	}

	/**
	 * These counts default to 0 and are filled in by callers before tree or JSON output. They are
	 * never loaded from the table.
	 */
	@Transient
	private int childDeptNum = 0;
	
	@Transient
	private int childStaffNum = 0;
	
	@Transient
	private int childRoleNum = 0;
	
	@Transient
	private boolean open = false;
	
	/**
	 * These three methods expose name as the tracked field, keyed by id.
	 */
	public String getRcsField() {
		return "name";
	}


	public Object getRcsKey() {
		return this.id;
	}

	public Object getRcsValue() {
		return this.name;
	}
	
	public int getChildDeptNum() {
		return childDeptNum;
	}

	public void setChildDeptNum(int childDeptNum) {
		this.childDeptNum = childDeptNum;
	}

	public int getChildStaffNum() {
		return childStaffNum;
	}

	public void setChildStaffNum(int childStaffNum) {
		this.childStaffNum = childStaffNum;
	}

	public String getEntityDes() {
		return entityDes;
	}

	
	public int getChildRoleNum() {
		return childRoleNum;
	}

	public void setChildRoleNum(int childRoleNum) {
		this.childRoleNum = childRoleNum;
	}

	/**
	 * Hashes on id alone to stay consistent with equals. Unsaved departments with a null id all
	 * hash to 0.
	 */
	@Override
	public int hashCode() {
		return this.id==null?0:this.id.hashCode();
	}

	/**
	 * Requires the exact same runtime class, then compares ids only. Two unsaved departments, both
	 * with a null id, count as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else {
			if (obj == null) {
				return false;
			} else {
				if (this.getClass() == obj.getClass()) {
					Department dep = (Department)obj;
					if (this.id == null) {
						if (dep.id != null) {
							return false;
						}
					} else {
						if (!this.id.equals(dep.id)) {
							return false;
						}
					}

					return true;
				} else {
					return false;
				}
			}
		}
	}

	
	public Department() {
		super();
		
	}

	public Department(String entityDes) {
		super();
		this.entityDes = entityDes;
	}

	@Override
	public String toJSONString() {
		// Serializes only the listed property names, so the lazy parent and the transient tree
		// flags appear only as the list allows.
		return new AliJSONUtil().toJson(this, new String[]{"id","name","type","parent","jCh","parentId","State","parentIds","parentNames","levelNum","childDeptNum","childStaffNum","childRoleNum","description"}, true);
	}
	
}
