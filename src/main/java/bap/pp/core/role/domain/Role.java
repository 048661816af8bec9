/*
 * Maps a user group to table sys_role and keeps it in the read-only second-level cache. A role
 * belongs to one department through departmentId and links to staff through the join table
 * sys_staffrole. It also has a RoleAppend that shares its primary key. The same object serves as a
 * zTree node whose parent is its department, as the source of RCS consistency data, and as its own
 * JSON form with a fixed set of fields.
 */
package bap.pp.core.role.domain;

import bap.core.annotation.Description;
import bap.core.domain.RcsEntity;
import bap.pp.common.domain.IEntity;
import bap.pp.common.domain.SysEntity;
import bap.pp.core.access.domain.AccessInterface;
import bap.pp.core.department.domain.Department;
import bap.pp.core.staff.domain.Staff;
import bap.pp.util.ztreehelp.ZTreeMap;
import bap.util.json.AliJSONUtil;

import com.dvp.system.role.domain.RoleAppend;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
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
import org.hibernate.annotations.Where;
import org.json.JSONString;

/**
* 用户组实体
* <br/>
* 角色实体即用户组实体,实现IEntity接口和ZTreeMap接口
*/
@Description("用户组")
@Entity
@Table(name = "sys_role")
@DynamicInsert(true)
@DynamicUpdate(true)
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Role extends SysEntity implements IEntity, ZTreeMap,AccessInterface,Comparable<Role>,Serializable,RcsEntity,JSONString {

	/**
	 * Ids come from Hibernate's uuid strategy, which fits the 32-character column.
	 */
	@Description("主键")
	@Id
	@GeneratedValue(generator = "UIDGenerator")
	@GenericGenerator(name = "UIDGenerator", strategy = "uuid")
	@Column(length = 32, name = "id")
	 protected String id;
	
	@Description("安全认证中使用的用户组名，统一格式必须是ROLE_自定义名称(大写字母)")
	private String securityRoleName;
	
	@Description("名称")
	@Column(length=255,name="name")
	private String name;
	
	@Description("描述")
	@Column(length=255,name="description")
	private String description;
	
	@Description("部门")
	@Column(length=32,name="departmentId")
	private String departmentId;
	
	/**
	 * This association shares the departmentId column but is never written (insertable and
	 * updatable are false), so moving a role to another department means setting departmentId;
	 * changing dept alone is not saved.
	 */
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="departmentId",insertable=false, updatable=false,nullable = false)
	private Department dept;
	
	@ManyToMany
	@JoinTable(name="sys_staffrole",
		joinColumns={@JoinColumn(name="roleId")},
		inverseJoinColumns={@JoinColumn(name="staffId")}
		)
	@Where(
		clause="deleted=0"
	)
	private List<Staff> staffs = new ArrayList<Staff>();
	
	@OneToOne
	@PrimaryKeyJoinColumn
	private RoleAppend append = new RoleAppend();
	
	/**
	 * null means not yet decided; parentNode treats null as false.
	 */
	@Transient
	private Boolean isParent = null;
	
	@Transient
	private boolean open = false;//zTree默认所有的节点为not open
	
	
	@Override
	public String toString() {
		// Without dept the department name reads null.
		return "名称为：" + name + "，所在部门为：" + (dept == null ? null : dept.getName());
	}

	
	public String toLocalString() {
		// orderCode is inherited, since it is not declared in this class.
		return "id:" + id
				+ ",name:" + name
				+ ",description:" + description
				+ ",departmentId:" + departmentId
				+ ",orderCode:" + orderCode;
	}
	
	public Boolean getIsParent() {
		return isParent;
	}

	public void setDepartmentId(String departmentId) {
		this.departmentId = departmentId;
	}

	public List<Staff> getStaffs() {
		return staffs;
	}

	public void setStaffs(List<Staff> staffs) {
		this.staffs = staffs;
	}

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

	public Department getDept() {
		return dept;
	}

	public void setDept(Department dept) {
		this.dept = dept;
	}

	public String getDepartmentId() {
		return departmentId;
	}


	@Override
	public String getId() {
		return id;
	}


	@Override
	public void setId(String id) {
		this.id = id;
	}
	
	
	
	public String getSecurityRoleName() {
		return securityRoleName;
	}


	public void setSecurityRoleName(String securityRoleName) {
		this.securityRoleName = securityRoleName;
	}


	/***************************以下为IEntity接口的实现方法********************************/
	@Override
	public String entityId() {
		return id;
	}

	@Override
	public String name() {
		return name;
	}

	
	public String roleTreeName(){
		// Builds the department name, then the arrow, then the parent names; for example, dept
		// Sales with parentNames HQ gives Sales->HQ, while null or blank parentNames gives just
		// Sales.
		String parentNames = this.dept.getParentNames();
		if (parentNames == null || parentNames.trim().length() == 0) {
			return this.dept.getName();
		}
		return this.dept.getName()+"->"+parentNames;
	
	}
	
	@Override
	public String entityDes() {
		return "用户组";
	}

	@Override
	public String entityIdDes() {
		return "id";
	}

	@Override
	public int compareTo(Role o) {
		int oOrderCode = o.getOrderCode();
		int thisCode = this.orderCode;
		// Equal order codes fall back to the id, so only the same id compares as equal;
		// otherwise the difference is returned, for example 2 against 5 gives -3.
		if(oOrderCode == thisCode ) return String.valueOf(id).compareTo(String.valueOf(o.getId()));
		return thisCode - oOrderCode;
	}

	/***************************以下为ZTreeMap接口的实现方法********************************/
	/**
	 * 节点的图标
	 */
	@Override
	public String nodeIcon() {
		return "base/plugins/zTree_v3/metroStyle/img/group.png";
	}

	/**
	 * 节点的ID
	 */
	@Override
	public String nodeId() {		
		return this.id;
	}

	/**
	 * 节点名字
	 */
	@Override
	public String nodeName() {
		return getName();
	}

	/**
	 * 上级节点的ID
	 */
	@Override
	public String nodePid() {
		// The parent id is the department id, so role nodes hang under department nodes in the
		// tree.
		return this.departmentId;
	}

	/**
	 * 节点类型
	 */
	@Override
	public String nodeType() {
		return "role";
	}

	/**
	 * 是否ParentNode
	 */
	@Override
	public boolean parentNode() {
		if(getIsParent() != null) return getIsParent();
		return false;
	}


	@Override
	public boolean getOpen() {
		return open;
	}


	public void setOpen(boolean open) {
		this.open = open;
		
	}


	@Override
	public void setIsParent(Boolean isParent) {
		this.isParent = isParent;
	}
	
	
	public RoleAppend getAppend() {
		return append;
	}

	public void setAppend(RoleAppend append) {
		this.append = append;
	}
	
	/*******************************************集成的Rcs数据一致性验证********************************************************/
	public String getRcsField()
	{
		// The RCS check works on the name field, keyed by id, and getRcsValue returns that same
		// name.
		return "name";
	}
	
	public Object getRcsKey()
	{
		return id;
	}
	
	public Object getRcsValue()
	{
		return this.name;
	}
	
	/**
	 * JSON序列化接口
	 */
	public String toJSONString() {
		// Only the listed fields are serialized, so dept, staffs and append are included and the
		// other mapped fields are left out.
		return new AliJSONUtil().toJson(this, new String[]{"id","name","securityRoleName","dept","staffs","append"} ,true);
	}
	
	
	
}
