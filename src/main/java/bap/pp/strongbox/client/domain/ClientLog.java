/*
 * Persistent record of one client token request, mapped to sys_oauth_client_log. The full
 * constructor fills every column from a rejection and leaves the row untrusted, while the no-arg
 * constructor and the setters let the persistence layer and editing code fill it field by field.
 * createTime is stamped as formatted text when the object is built, not when it is saved.
 */
package bap.pp.strongbox.client.domain;

import bap.core.annotation.Description;
import bap.core.domain.IdEntity;
import bap.util.DateUtil;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * 客户端获取token的日志：成功时 type 为空；被拒绝时 type 为 AuthenticationType 的序号。
 * 密码错误的记录(iftrust=false)用于计数锁定客户端，解锁时置为 true。
 */
@Description("客户端日志")
@Entity
@Table(name = "sys_oauth_client_log")
public class ClientLog extends IdEntity {

	/**
	 * Holds the enum ordinal, so reordering or inserting AuthenticationType constants changes what
	 * existing rows mean; it stays null when the no-arg constructor is used and no type is set.
	 */
	@Description("异常类型")
	@Column(name = "type")
	private Integer type;

	@Description("访问地址")
	@Column(length = 255, name = "remoteAddr")
	private String remoteAddr;

	@Description("客户端id")
	@Column(length = 255, name = "clientId")
	private String clientId;

	@Description("客户端名称")
	@Column(length = 255, name = "clientName")
	private String clientName;

	@Description("授权方式")
	@Column(length = 255, name = "grant_type")
	private String grant_type;

	@Description("登录名")
	@Column(length = 255, name = "loginName")
	private String loginName;

	@Description("范围")
	@Column(length = 255, name = "scope")
	private String scope;

	/**
	 * The full constructor sets this to false, and as a primitive it also starts false with the
	 * no-arg constructor, so a row is untrusted until setIftrust(true) is called.
	 */
	@Description("是否已解除")
	@Column(name = "iftrust")
	private boolean iftrust;

	/**
	 * Set at construction as fixed-width yyyy-MM-dd HH:mm:ss text, whose lexical order follows
	 * time order, so plain string comparisons on this column behave like time comparisons.
	 */
	@Description("记录时间")
	@Column(length = 255, name = "createTime")
	private String createTime = DateUtil.format("yyyy-MM-dd HH:mm:ss");

	public ClientLog() {
	}

	/**
	 * type must be non-null because its ordinal is read at once; grantType and userName are stored
	 * in the grant_type and loginName columns.
	 */
	public ClientLog(AuthenticationType type, String remoteAddr, String clientId, String clientName, String grantType, String userName, String scope) {
		this.type = type.ordinal();
		this.remoteAddr = remoteAddr;
		this.clientId = clientId;
		this.clientName = clientName;
		this.grant_type = grantType;
		this.loginName = userName;
		this.scope = scope;
		this.iftrust = false;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public String getRemoteAddr() {
		return remoteAddr;
	}

	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public String getGrant_type() {
		return grant_type;
	}

	public void setGrant_type(String grant_type) {
		this.grant_type = grant_type;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public boolean isIftrust() {
		return iftrust;
	}

	public void setIftrust(boolean iftrust) {
		this.iftrust = iftrust;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
}
