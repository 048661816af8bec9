/*
 * Persistent record of one OAuth2 API call in sys_oauth_access_log, built in one step from a
 * request whose attributes were set earlier during handling. It has getters only, so its fields
 * are filled only through the request constructor.
 */
package bap.pp.strongbox.security.oauth2.domain;

import bap.core.annotation.Description;
import bap.core.domain.IdEntity;
import bap.util.DateUtil;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.servlet.http.HttpServletRequest;

/**
 * OAuth2 接口访问日志，取自 CustomOauth2Expersionn.isPass 放在请求上的属性
 * (#access_path、#req_method、#is_pass、oauth2_grantType、oauth2_account、oauth2_loginName、oauth2_permissionId)。
 * 通过的记录按 permissionId 计数，用于每天的访问次数限制。
 */
@Description("OAuth2访问日志")
@Entity
@Table(name = "sys_oauth_access_log")
public class OauthAccessLog extends IdEntity {

	@Description("访问路径")
	@Column(length = 255, name = "accessPath")
	private String accessPath;

	@Description("请求方式")
	@Column(length = 255, name = "method")
	private String method;

	@Description("访问地址")
	@Column(length = 255, name = "ip")
	private String ip;

	@Description("授权方式")
	@Column(length = 255, name = "grantType")
	private String grantType;

	@Description("客户端名称")
	@Column(length = 255, name = "account")
	private String account;

	@Description("登录名")
	@Column(length = 255, name = "loginName")
	private String loginName;

	@Description("客户端权限id")
	@Column(length = 255, name = "permissionId")
	private String permissionId;

	/**
	 * LogHandler.checkLimit counts only rows where this is true.
	 */
	@Description("是否通过")
	@Column(name = "pass")
	private boolean pass;

	/**
	 * Stored as yyyy-MM-dd HH:mm:ss text. LogHandler compares it as a string with today's
	 * yyyy-MM-dd, and any time on that day sorts at or after the date string because the date is
	 * its prefix.
	 */
	@Description("访问时间")
	@Column(length = 255, name = "accessTime")
	private String accessTime;

	@Description("备注")
	@Column(length = 255, name = "remark")
	private String remark;

	public OauthAccessLog() {
	}

	/**
	 * Everything is read at construction, so the request attributes must already be set; a missing
	 * attribute gives a null column, and a missing #is_pass gives false.
	 */
	public OauthAccessLog(HttpServletRequest request, String remark) {
		this.accessPath = toStr(request.getAttribute("#access_path"));
		this.method = toStr(request.getAttribute("#req_method"));
		// Takes the x-forwarded-for header as it stands, which can hold a comma-separated chain of
		// addresses, and uses the socket address only when the header is absent.
		this.ip = request.getHeader("x-forwarded-for") == null ? request.getRemoteAddr() : request.getHeader("x-forwarded-for");
		this.grantType = toStr(request.getAttribute("oauth2_grantType"));
		this.account = toStr(request.getAttribute("oauth2_account"));
		this.loginName = toStr(request.getAttribute("oauth2_loginName"));
		this.permissionId = toStr(request.getAttribute("oauth2_permissionId"));
		// Only Boolean.TRUE counts; the string "true" or any other object leaves pass false.
		this.pass = Boolean.TRUE.equals(request.getAttribute("#is_pass"));
		this.accessTime = DateUtil.format("yyyy-MM-dd HH:mm:ss");
		this.remark = remark;
	}

	private static String toStr(Object value) {
		return value == null ? null : value.toString();
	}

	public String getAccessPath() {
		return accessPath;
	}

	public String getMethod() {
		return method;
	}

	public String getIp() {
		return ip;
	}

	public String getGrantType() {
		return grantType;
	}

	public String getAccount() {
		return account;
	}

	public String getLoginName() {
		return loginName;
	}

	public String getPermissionId() {
		return permissionId;
	}

	public boolean isPass() {
		return pass;
	}

	public String getAccessTime() {
		return accessTime;
	}

	public String getRemark() {
		return remark;
	}
}
