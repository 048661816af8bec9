/*
 * OAuth2 client entity in sys_oauth_client. It holds the client name used as client_id, the
 * encrypted secret, contact details, black and white lists, a status code, the allowed
 * wrong-password count and the owning resource server. resourceId carries the foreign-key column,
 * while resource is a read-only join on that same column. toJSONString, from org.json's
 * JSONString, serializes a fixed list of fields.
 */
package bap.pp.strongbox.client.domain;

import bap.core.annotation.Description;
import bap.core.domain.IdEntity;
import bap.util.json.AliJSONUtil;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.json.JSONString;

/**
 * OAuth2 客户端。clientName 即 OAuth2 的 client_id。
 * deleted：0 可用，1 已删除，2 已锁定（密码错误次数达到 wrongNum）
 */
@Description("OAuth2客户端")
@Entity
@Table(name = "sys_oauth_client")
public class ClientDetail extends IdEntity implements JSONString {

	/**
	 * Served as the OAuth2 client_id through getClientId, which has no setter of its own.
	 */
	@Description("客户端名称")
	@Column(length = 255, name = "clientName")
	private String clientName;

	@Description("客户端密码（加密）")
	@Column(length = 255, name = "clientSecret")
	private String clientSecret;

	@Description("单位")
	@Column(length = 255, name = "company")
	private String company;

	@Description("联系人")
	@Column(length = 255, name = "contacts")
	private String contacts;

	@Description("联系电话")
	@Column(length = 255, name = "mobile")
	private String mobile;

	@Description("描述")
	@Column(length = 255, name = "description")
	private String description;

	/**
	 * Soft-delete column with three states rather than a boolean, so a check for deleted==0 alone
	 * excludes both deleted and locked clients.
	 */
	@Description("状态：0可用，1删除，2锁定")
	@Column(name = "deleted")
	private int deleted;

	/**
	 * Stored as one string of up to 2000 characters; its format is neither parsed nor validated
	 * here.
	 */
	@Description("黑名单")
	@Column(length = 2000, name = "blackList")
	private String blackList;

	/**
	 * Same storage as blackList: one string of up to 2000 characters, not interpreted by this
	 * class.
	 */
	@Description("白名单")
	@Column(length = 2000, name = "writeList")
	private String writeList;

	/**
	 * Holds up to 255 characters; its format is not checked here.
	 */
	@Description("MAC地址")
	@Column(length = 255, name = "mac")
	private String mac;

	/**
	 * Appears in toJSONString's field list, so it is part of this entity's JSON output.
	 */
	@Description("私钥")
	@Column(length = 255, name = "privateKey")
	private String privateKey;

	// Whole numbers only: OAuth2ClientAuthenticationFilter reads the column with Integer.parseInt.
	@Description("允许的密码错误次数")
	@Column(name = "wrongNum", precision = 10, scale = 0)
	private BigDecimal wrongNum;

	@Description("资源服务器id")
	// Not "resourceId": ClientPermission's HQL without alias (select clientDetail ... where resourceId=?) joins this
	// table and would find that column twice.
	@Column(length = 255, name = "resourceServerId")
	private String resourceId;

	/**
	 * The resourceServerId column above carries the value on insert and update; this relation is
	 * read-only.
	 */
	@Description("资源服务器")
	@ManyToOne
	@JoinColumn(name = "resourceServerId", insertable = false, updatable = false)
	private ResourceServer resource;

	@Description("修改时间")
	private String updateTime;

	@Description("创建时间")
	private String createTime;

	@Description("创建人id")
	private String createStaffID;

	@Description("修改人id")
	private String updateStaffID;

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	/**
	 * OAuth2 的 client_id，即 clientName（客户端权限接口按 clientId 输出）
	 */
	public String getClientId() {
		// Same value as getClientName; changing the client_id means calling setClientName.
		return clientName;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getContacts() {
		return contacts;
	}

	public void setContacts(String contacts) {
		this.contacts = contacts;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getDeleted() {
		return deleted;
	}

	public void setDeleted(int deleted) {
		this.deleted = deleted;
	}

	public String getBlackList() {
		return blackList;
	}

	public void setBlackList(String blackList) {
		this.blackList = blackList;
	}

	public String getWriteList() {
		return writeList;
	}

	public void setWriteList(String writeList) {
		this.writeList = writeList;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public BigDecimal getWrongNum() {
		return wrongNum;
	}

	public void setWrongNum(BigDecimal wrongNum) {
		this.wrongNum = wrongNum;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public ResourceServer getResource() {
		return resource;
	}

	public void setResource(ResourceServer resource) {
		// Setting this alone does not change the stored key, because the join column is neither
		// insertable nor updatable; set resourceId instead.
		this.resource = resource;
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

	/**
	 * Lists by name the fields to emit, so a new field appears in the JSON only once it is added
	 * here. createStaffID and updateStaffID are not in the list.
	 */
	@Override
	public String toJSONString() {
		// The stored secret hash and the resource relation are left out.
		return new AliJSONUtil().toJson(this, new String[]{"id", "clientName", "company", "contacts", "mobile", "description", "deleted", "blackList", "writeList", "mac", "privateKey", "wrongNum", "resourceId", "updateTime", "createTime"}, true);
	}
}
