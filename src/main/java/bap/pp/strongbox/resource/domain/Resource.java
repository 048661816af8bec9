/*
 * Persists one row of sys_resource, which holds a menu entry (type 0) or a resource (type 1) in a
 * tree linked by pid. The parentMenu and menuType associations share the pid and menuTypeId
 * columns but are not insertable or updatable, so links are written through the plain id fields.
 * Setters normalise the description and path. getMenuPath and getPattern then derive a display URL
 * and a matching regex from the stored path. toJSONString serialises a fixed set of fields, and
 * compareTo orders siblings by orderCode.
 */
package bap.pp.strongbox.resource.domain;

import bap.core.annotation.Description;
import bap.core.domain.IdEntity;
import bap.util.StringUtil;
import bap.util.json.AliJSONUtil;
import bap.util.security.Base64Util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.json.JSONString;

/**
 * 权限对象
 */
@Description("菜单与资源")
@Entity
@Table(name = "sys_resource")
@DynamicInsert(true)
@DynamicUpdate(true)
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_ONLY)
public class Resource extends IdEntity implements JSONString, Comparable<Resource> {
	
	/**
	 * 父菜单id
	 */
	@Description("父菜单id")
	@Column(length = 255, name = "pid")
	private String pid;
	/**
	 * 父菜单
	 */
	@Description("父菜单")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "pid", insertable = false, updatable = false , nullable=true)
	private Resource parentMenu; 
	
	/**
	 * 资源名称
	 */
	@Description("菜单，资源名称")
	@Column(length = 255, name = "name")
	private String name;
	/**
	 * 菜单路径
	 */
	@Description("菜单、资源路径")
	@Column(length = 255, name = "path")
	private String path;
	/**
	 * 描述
	 */
	@Description("描述")
	@Column(length = 255, name = "description")
	private String description;
	
	/**
	 * 类型：0菜单，1资源
	 */
	@Description("类型：菜单0，资源1")
	@Column(name = "type")
	private int type;
	/**
	 * 菜单分类
	 */
	@Description("菜单分类，此字段与资源无关")
	@ManyToOne
	@JoinColumn(name = "menuTypeId", insertable = false, updatable = false)
	private ResourceMenuType menuType;
	/**
	 * This is the writable copy of the menuTypeId column; menuType only reads it, so assigning
	 * menuType alone changes nothing on save.
	 */
	@Description("菜单分类id")
	@Column(name = "menuTypeId")
	private String menuTypeId;
	/**
	 * 子菜单，懒加载策略
	 */
	@Description("该菜单下的子菜单")
	@OneToMany(mappedBy = "parentMenu", fetch = FetchType.LAZY)
	@OrderBy("orderCode asc ")
	private List<Resource> childrenMenu = new ArrayList<Resource>();

	/**
	 * 更新时间
	 */
	@Description("修改时间")
	private String updateTime;
	/**
	 * 创建时间
	 */
	@Description("创建时间")
	private String createTime;
	/**
	 * 创建人id
	 */
	@Description("创建人id")
	private String createStaffID;
	/**
	 * 修改人id
	 */
	@Description("修改人id")
	private String updateStaffID;
	/**
	 * 菜单排序
	 */
	@Description("排序")
	private int orderCode;
	/**
	 * The same column is also read and written through getRootMenuCode and setRootMenuCode.
	 */
	@Description("根菜单编码")
	@Column(length = 255, name = "rootMenu")
	private String rootMenu;
	/**
	 * 路径请求方式
	 */
	@Description("路径的请求方式")
	private String requestType;
	
	/**
	 * This flag is not stored; callers set it, and toJSONString includes it in the JSON output.
	 */
	@Transient
	@Description("是否为父菜单")
	private boolean isParent=false;

	/**
	 * 菜单表示字符串
	 */
	@Override
	public String toString() {
		// This reads the name of the lazily fetched parent whenever one is set.
		if(parentMenu!=null)
		{
			return "菜单名称为：" + this.name + "，父菜单名称为：" + this.parentMenu.getName();
		}else{
			return "菜单名称为：" + this.name ;
		}
		
	}

	public int getOrderCode() {
		return orderCode;
	}

	public void setOrderCode(int orderCode) {
		this.orderCode = orderCode;
	}

	public String getRootMenu() {
		return rootMenu;
	}

	public void setRootMenu(String rootMenu) {
		this.rootMenu = rootMenu;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Resource getParentMenu() {
		return parentMenu;
	}

	public void setParentMenu(Resource parentMenu) {
		this.parentMenu = parentMenu;
	}

	public String getDescription() {
		return description;
	}

	public String getRequestType() {
		return requestType;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	public void setDescription(String description) {
		// Only < and > are escaped, so "<b>" is stored as "&lt;b&gt;", while "&" passes through
		// unchanged; null is stored as null.
		if (description != null) {
			description = description.replaceAll("<", "&lt;").replaceAll(">",
					"&gt;");
		}
		this.description = description;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		// Whatever StringUtil.isEmpty reports as empty is stored as null, so getMenuPath and
		// getPattern treat it as having no path.
		if (StringUtil.isEmpty(path)) {
			path = null;
		}
		this.path = path;
	}

	/**
	 * Path for display in the menu, with "?" or "&" appended so that
	 * parameters can be added to it.
	 * 
	 * @return String
	 */
	public String getMenuPath() {
		String path = getPath();
		// For example, "/list?x=1" becomes "/list?x=1&" and "/list" becomes "/list?", so a caller
		// can append "k=v" directly.
		if (path != null && path.contains("?")) {
			return path + '&';
		} else if (path != null && path.length() != 0) {
			return path + '?';
		} else {
			// Without a path there is nothing to append to, so an empty string is returned rather
			// than "?".
			return "";
		}
	}

	/**
	 * This overrides the IdEntity accessor while returning the inherited id field.
	 */
	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public ResourceMenuType getMenuType() {
		return menuType;
	}

	public void setMenuType(ResourceMenuType menuType) {
		this.menuType = menuType;
	}

	public String getMenuTypeId() {
		return menuTypeId;
	}

	public void setMenuTypeId(String menuTypeId) {
		this.menuTypeId = menuTypeId;
	}

	public List<Resource> getChildrenMenu() {
		return childrenMenu;
	}

	public void setChildrenMenu(List<Resource> childrenMenu) {
		this.childrenMenu = childrenMenu;
	}

	/**
	 * This is an alias of getRootMenu over the same rootMenu field.
	 */
	public String getRootMenuCode() {
		return rootMenu;
	}

	public void setRootMenuCode(String rootMenu) {
		this.rootMenu = rootMenu;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getCreateStaffID() {
		return createStaffID;
	}

	public void setCreateStaffID(String createStaffID) {
		this.createStaffID = createStaffID;
	}

	public String getUpdateStaffID() {
		return updateStaffID;
	}

	public void setUpdateStaffID(String updateStaffID) {
		this.updateStaffID = updateStaffID;
	}

	public boolean getIsParent() {
		return isParent;
	}

	public void setIsParent(boolean isParent) {
		this.isParent = isParent;
	}

	/**
	 * 路径通配符：将路径中的 /{变量} 替换为匹配任意路径段的正则
	 */
	public String getPattern()
	{
		// For example, "/user/{id}/edit" becomes "/user/([^/]{1,})/edit", where each placeholder
		// matches one non-empty path segment.
		if(StringUtil.isNotEmpty(this.getPath())){
			String	regex=this.path;
			Pattern p=Pattern.compile("/\\{(\\S+?)\\}");
			Matcher m=p.matcher(regex);
			String replacement="/([^/]{1,})";
			// The matcher scans the original path while regex is rewritten. A placeholder that
			// appears twice is therefore replaced everywhere on its first match, and its second
			// match finds nothing left to replace.
			while(m.find()){
				String tag=m.group();
				// The braces in the match are escaped before it is used as a pattern, because an
				// unescaped "{" would be read as a quantifier.
				regex=regex.replaceAll(tag.replaceAll("\\{","\\\\\\{").replaceAll("\\}","\\\\\\}")	, replacement);
			}
			return regex;
		}
		// Null, not an empty pattern, signals that there is no path to match against.
		return null;
	}

	@Override
	public String toJSONString() {
		 // Only the named fields are serialised, including the parentMenu association.
		 return new AliJSONUtil().toJson(this,new String[]{"id","pid","name","menuType","path","isParent","parentMenu","description","orderCode","requestType"} , true);
	}

	@Override
	public int compareTo(Resource resource) {
		// Equal ids compare as 0 before pid or orderCode are looked at.
		if(resource.getId().equals(this.id))
		{
			return 0;
		}
		// Siblings are ordered ascending by orderCode; for example, 3 against 5 gives a negative
		// result. The parse of orderCode+"" yields the same int value.
		if(this.pid!=null&&resource.pid!=null&&this.pid.equals(resource.pid))
		{
			
			Integer oid=Integer.parseInt(resource.orderCode+"");
			return Integer.valueOf(Integer.parseInt(this.orderCode+"")).compareTo(oid);
		}
		else if(this.pid==null&&resource.pid==null)
		{
			Integer oid=Integer.parseInt(resource.orderCode+"");
			return Integer.valueOf(Integer.parseInt(this.orderCode+"")).compareTo(oid);
			
		}else 
		{
			// Roots come before non-roots; entries under different parents are ordered by parent id.
			return this.pid==null ? -1 : resource.pid==null ? 1 : this.pid.compareTo(resource.pid);
		}
		 
	}
	
	public static void main(String[] args) {
		
		System.out.println(Base64Util.encode("<username>:<password>"));
	}

}
