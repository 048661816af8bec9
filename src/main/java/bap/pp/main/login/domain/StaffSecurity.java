/*
 * Entity keyed by login name that counts consecutive failed logins and records when the password
 * was last set. StaffSecurityService reads and updates it.
 */
package bap.pp.main.login.domain;

import bap.core.annotation.Description;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 登录安全记录：按登录名记录连续登录错误次数与密码设置时间
 */
@Description(value = "登录安全记录")
@Entity
@Table(name = "sys_staff_security")
public class StaffSecurity implements Serializable {

	/**
	 * Assigned key: the service stores the trimmed login name when it creates a row after a failed
	 * login.
	 */
	@Description(value = "登录名")
	@Id
	@Column(name = "loginName", length = 255)
	private String loginName;

	/**
	 * Primitive int, so a new record starts at 0 failures.
	 */
	@Description(value = "连续登录错误次数")
	@Column(name = "errorTimes")
	private int errorTimes;

	/**
	 * Epoch milliseconds from System.currentTimeMillis. StaffSecurityService treats 0 as the start
	 * of a new validity period.
	 */
	@Description(value = "密码设置时间（毫秒），0为未记录")
	@Column(name = "pwTime")
	private long pwTime;

	public StaffSecurity() {
	}

	public StaffSecurity(String loginName) {
		this.loginName = loginName;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public int getErrorTimes() {
		return errorTimes;
	}

	public void setErrorTimes(int errorTimes) {
		this.errorTimes = errorTimes;
	}

	public long getPwTime() {
		return pwTime;
	}

	public void setPwTime(long pwTime) {
		this.pwTime = pwTime;
	}
}
