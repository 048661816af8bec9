/*
 * Staff record mapped to sys_staff, kept in the second-level cache with read-write concurrency;
 * dynamic insert and update limit the SQL to the columns that matter. Sex, duty and department are
 * each held twice, as a writable id column and as a lazy read-only association on that same
 * column, so a relationship is changed by setting the id string. The same object also serves as a
 * leaf node in a department tree, as an audit-log record, as a key/value source, and as JSON with
 * derived accessors and password values left out.
 */
package bap.pp.core.staff.domain;

import bap.core.annotation.Description;
import bap.core.config.util.spring.SpringContextHolder;
import bap.core.config.util.web.ServletContextHolder;
import bap.core.domain.RcsEntity;
import bap.core.domain.log.Recordable;
import bap.pp.common.domain.IEntity;
import bap.pp.common.domain.SysEntity;
import bap.pp.core.access.domain.AccessInterface;
import bap.pp.core.config.item.domain.ConfigItem;
import bap.pp.core.department.domain.Department;
import bap.pp.core.duty.domain.Duty;
import bap.pp.core.role.domain.Role;
import bap.pp.dict.domain.Sex;
import bap.pp.util.ztreehelp.ZTreeMap;
import bap.util.json.AliJSONUtil;
import bap.util.security.ISecurity;

import com.dvp.system.staff.domain.StaffAppend;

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
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.servlet.ServletContext;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Where;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * user实体
 */
@Description(value = "人员")
@Entity
@Table(name = "sys_staff")
@DynamicInsert(value = true)
@DynamicUpdate(value = true)
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)

public class Staff extends SysEntity implements IEntity, ZTreeMap, Recordable, AccessInterface, Comparable<Staff>, RcsEntity, Serializable, JSONString {

    @Description(value = "主键")
    @Id
    @GeneratedValue(generator = "UIDGenerator")
    @GenericGenerator(name = "UIDGenerator", strategy = "uuid")
    @Column(name = "id", length = 32)
    private String id;

    @Description(value = "名称")
    @Column(name = "name", length = 255)
    private String name;

    @Description(value = "用户头像")
    @Column(name = "head")
    private String head;

    @Description(value = "登录名")
    @Column(name = "loginName", length = 255, unique = true)
    private String loginName;

    @Description(value = "密码")
    @Column(name = "password", length = 255)
    private String password;

    @Description(value = "性别编码（1代表男，2代表女）")
    @Column(name = "sexCode", length = 32, nullable = true)
    private String sexCode;

    /**
     * Read-only view of the sexCode column: calling setSex changes only the in-memory object, and
     * the stored value follows sexCode alone.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "sexCode", insertable = false, updatable = false, nullable = true)
    private Sex sex;

    @Description(value = "职位")
    @Column(name = "dutyId", length = 32, insertable = true, updatable = true, nullable = true)
    private String dutyId;

    /**
     * Read-only like sex; dutyId is the writable column, and setDutyId turns blank input into
     * null.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "dutyId", insertable = false, updatable = false, nullable = true)
    private Duty duty;

    @Description(value = "部门Id")
    @Column(name = "departmentId", length = 32)
    private String departmentId;

    @Description(value = "部门")
    private String departmentName;

    /**
     * Join is read-only and declared non-null; the department link is written only through
     * departmentId.
     */
    @Description(value = "部门")
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "departmentId", nullable = false, insertable = false, updatable = false)
    private Department dept;


    @ManyToMany(fetch = FetchType.LAZY, mappedBy = "staffs")
    @Where(clause="deleted=0")
    private List<Role> roles = new ArrayList<Role>();

    /**
     * StaffAppend shares this staff's primary key instead of using a separate foreign key column.
     */
    @OneToOne
    @PrimaryKeyJoinColumn
    private StaffAppend append;


    @Description(value = "固话")
    @Column(name = "phone",length=12)
    private String phone;


    @Description(value = "手机")
    @Column(name = "mobile",length=11)
    private String mobile;

    @Description(value = "邮箱")
    @Column(name = "email",length=60)
    private String email;



    /**
     * New instances start at false, so with dynamic insert the column is still written explicitly.
     */
    @Description(value = "强制修改密码 ")
    @Column(name = "isModifyPassword")
    private Boolean isModifyPassword = false;


    /**
     * nodePid() below reads departmentId directly; this field is what getNodePid and setNodePid
     * see.
     */
    @Transient
    private String nodePid = departmentId;

    /**
     * Relative to the web root; toTreeJson prefixes the servlet context path.
     */
    @Transient
    private String icon = "base/plugins/zTree_v3/metroStyle/img/user.png";

    @Transient
    private boolean open = false;

    /**
     * getDefaultPw does not read this field and computes a fresh value on each call.
     */
    @Transient
    private String defaultPw;

    public Boolean getIsModifyPassword() {
        return isModifyPassword;
    }

    public void setIsModifyPassword(Boolean isModifyPassword) {
        this.isModifyPassword = isModifyPassword;
    }

    public String getDutyId() {
        return dutyId;
    }

    public void setDutyId(String dutyId) {
        // Normalising blank to null stores NULL instead of an empty string, so an empty form value
        // such as "  " clears the duty rather than pointing at a nonexistent one.
        if (dutyId != null && !"".equals(dutyId.trim())) {
            this.dutyId = dutyId;
        } else {
            this.dutyId = null;
        }
    }


    public Department getDept() {
        return dept;
    }

    public void setDept(Department dept) {
        this.dept = dept;
    }

    public Sex getSex() {
        return sex;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public void setSex(Sex sex) {
        this.sex = sex;
    }

    public List<Role> getRoles() {
        return roles;
    }

    public void setRoles(List<Role> roles) {
        this.roles = roles;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Duty getDuty() {
        return duty;
    }

    public void setDuty(Duty duty) {
        this.duty = duty;
    }

    public void setDepartmentId(String departmentId) {
        this.departmentId = departmentId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSexCode() {
        return sexCode;
    }

    public void setSexCode(String sexCode) {
        this.sexCode = sexCode;
    }

    public StaffAppend getAppend() {
        return append;
    }

    public void setAppend(StaffAppend append) {
        this.append = append;
    }

    public String getId() {
        return this.id;
    }

    public String getDepartmentId() {
        return departmentId;
    }


    @Override
    public String toString() {
        return "用户名为：" + name + " ";
    }

    /**
     * orderCode is inherited from SysEntity, so the sort position is included alongside the key
     * columns.
     */
    public String toLocalString() {
        return "id:" + id +
                ",name:" + name +
                ",loginName:" + loginName +
                ",departmentId:" + departmentId +
                ",dutyId:" + dutyId +
                ",sexCode:" + sexCode +
                ",orderCode:" + orderCode;
    }

    /**
     * Recordable hooks: entityId, name, entityDes and entityIdDes supply the id, label, type name
     * and id field name for log entries.
     */
    public boolean isDetailRecord() {
        return true;
    }

    public String entityId() {
        return this.id;
    }

    public String name() {
        return this.name;
    }

    public String entityDes() {
        return "用户";
    }

    public String entityIdDes() {
        return "id";
    }

    /**
     * Equal orderCode falls back to the id, so it returns 0 only for the same id. In a TreeSet or
     * TreeMap, different staff with equal orderCode are therefore both kept instead of one being
     * dropped as a duplicate. Otherwise the result is the difference: orderCode 3 against 5 gives -2.
     */
    public int compareTo(Staff o) {
        int otherOrder = o.getOrderCode();
        int thisOrder = this.orderCode;
        // 排序码相同时按id比较
        if (otherOrder == thisOrder) return String.valueOf(getId()).compareTo(String.valueOf(o.getId()));
        return this.orderCode - otherOrder;
    }

    public String nodeIcon() {
        return this.icon;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Raw id here, whereas toTreeJson prefixes it with "staff_" for the JSON tree node.
     */
    public String nodeId() {
        return this.id;
    }

    public String nodeName() {
        return this.name;
    }

    public String nodePid() {
        return this.departmentId;
    }

    public void setNodePid(String nodePid) {
        this.nodePid = nodePid;
    }

    public String nodeType() {
        return "staff";
    }

    public boolean parentNode() {
        return false;
    }

    @Override
    public boolean getOpen() {
        return this.open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    /**
     * Always false because parentNode() is fixed, making staff leaves under their department node.
     */
    public Boolean getIsParent() {
        return parentNode();
    }

    /**
     * 获取固话
     */
    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * 获取手机
     */
    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNodePid() {
        return nodePid;
    }

    public String getHead() {
        return head;
    }

    public void setHead(String head) {
        this.head = head;
    }

    /**
     * 用于同步RTX
     *
     * @return 值变为：0男，1女
     */
    public String rtxSexCode() {
        // Maps the stored code down by one, e.g. "1" gives "0" and "2" gives "1"; a null code
        // gives "0", and a non-numeric code makes Integer.parseInt throw NumberFormatException.
        String sexCode = getSexCode();
        return sexCode == null ? "0" : String.valueOf(Integer.parseInt(sexCode) - 1);
    }

    /**
     * 后输入字段
     */
    public String getRcsField() {
        return "name";
    }

    /**
     * Key and value pair for RcsEntity consumers: the id as key and the display name as value,
     * with getRcsField naming the name field.
     */
    public Object getRcsKey() {
        return this.id;
    }

    public Object getRcsValue() {
        return this.name;
    }

    @Override
    public void setIsParent(Boolean isParent) {
    }

    public String getName() {
        return name;
    }

    public String toTreeJson() {
        // Needs a ServletContext registered with ServletContextHolder, so it only works inside the
        // running web application; with context path "/app" the icon becomes "/app" followed by
        // the icon path.
        ServletContext context = ServletContextHolder.getServletContext();
        StringBuffer buffer = new StringBuffer();
        buffer.append("{");
        // The "staff_" prefix keeps this node id distinct from the bare entity id. Name and login
        // name are quoted as JSON strings.
        buffer.append("\"id\":").append("\"staff_").append(getId()).append("\",");
        buffer.append("\"name\":").append(JSONObject.quote(name() + "(" + getLoginName() + ")")).append(",");
        // Icon and node type are fixed strings without quotes or backslashes, so they are appended
        // without JSON quoting.
        buffer.append("\"icon\":").append("\"").append(context.getContextPath()).append(nodeIcon()).append("\",");
        buffer.append("\"nodeType\":").append("\"").append(nodeType()).append("\"");
        buffer.append("}");
        return buffer.toString();
    }

    /**
     * 删除状态：0表示有效，1表示已删除，其他表示无效
     */
    public String getDeletedState() {
        if (deleted == 0) {
            return "有效";
        } else if (deleted == 1) {
            return "已删除";
        } else {
            return "无效";
        }
    }

    /**
     * 获取默认密码加密后的字符串
     */
    public String getDefaultPw() {
        // The config is read on every call, so a changed default applies immediately; a null or
        // blank value falls back to the built-in default.
        String defaultPw = ConfigItem.DefaultPw.getVal();
        // The encryption bean is looked up by name from the Spring context, so this getter fails
        // outside a started application context.
        ISecurity security = SpringContextHolder.getBean("security");
        if (defaultPw == null || defaultPw.trim().length() == 0) defaultPw = "666666";
        return security.encryption(defaultPw);
    }

    @Override
    public String toJSONString() {
        // These names are tree, audit and derived accessors, and the password hashes. They are left
        // out so that only the entity data is serialized.
        return new AliJSONUtil().toJson(this,
                new String[]{"password",
                        "defaultPw",
                        "nodePid",
                        "icon",
                        "nodeIcon",
                        "nodeName",
                        "nodeType",
                        "open",
                        "rcsField",
                        "rcsKey",
                        "rcsValue",
                        "rtxSexCode",
                        "parentNode",
                        "staffTreeName",
                        "isParent",
                        "detailRecord",
                        "entityDes",
                        "entityId",
                        "entityIdDes",
                        "nodeId",
                        "deletedState"},
                false);
    }
}
