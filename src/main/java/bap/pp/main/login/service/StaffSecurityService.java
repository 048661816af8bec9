/*
 * Tracks login failures and password age in StaffSecurity rows keyed by login name. isUserCurrect
 * records an attempt and returns the remaining tries, and isrecordMax says whether a name may
 * still try; both measure against the LoginErrorTimes setting. checkPwValidity either stamps the
 * password-set time or compares it with a limit in days. All methods read and write through the
 * inherited baseDao.
 */
package bap.pp.main.login.service;

import bap.core.service.BaseService;
import bap.pp.core.config.item.domain.ConfigItem;
import bap.pp.core.staff.domain.Staff;
import bap.pp.main.login.domain.StaffSecurity;
import bap.util.StringUtil;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 登录安全服务：登录错误次数（配置项 LoginErrorTimes）与密码有效期（配置项 TimeLimit，单位天）
 */
@Service
public class StaffSecurityService extends BaseService {

	/**
	 * 记录一次登录结果
	 *
	 * @param loginName 登录名
	 * @param success   true 登录成功，错误次数清零；false 登录失败，错误次数加一
	 * @return 剩余可尝试次数（未配置 LoginErrorTimes 时为 0）
	 */
	@Transactional
	public int isUserCurrect(String loginName, boolean success) {
		// 0 when LoginErrorTimes is empty, which means no limit.
		int maxTimes = getMaxTimes();
		if (StringUtil.isEmpty(loginName)) {
			return maxTimes;
		}
		// Looked up by the trimmed name, so " bob" and "bob" share one record.
		StaffSecurity record = baseDao.get(StaffSecurity.class, loginName.trim());
		if (success) {
			// Writes only when there are failures to clear, which avoids an update on every
			// successful login.
			if (record != null && record.getErrorTimes() != 0) {
				record.setErrorTimes(0);
				baseDao.update(record);
			}
			return maxTimes;
		}
		if (record == null) {
			record = new StaffSecurity(loginName.trim());
			record.setErrorTimes(1);
			baseDao.save(record);
		} else {
			record.setErrorTimes(record.getErrorTimes() + 1);
			baseDao.update(record);
		}
		// Example: with a limit of 5 and errorTimes now 3, it returns 2. With no limit, 0 - n is
		// clamped to 0.
		return Math.max(maxTimes - record.getErrorTimes(), 0);
	}

	/**
	 * 是否还可以尝试登录
	 *
	 * @param loginName 登录名
	 * @return true 未配置 LoginErrorTimes 或错误次数未用完；false 错误次数已用完
	 */
	@Transactional(readOnly = true)
	public boolean isrecordMax(String loginName) {
		int maxTimes = getMaxTimes();
		// A limit of 0 or less, or an empty name, never blocks a login.
		if (maxTimes <= 0 || StringUtil.isEmpty(loginName)) {
			return true;
		}
		StaffSecurity record = baseDao.get(StaffSecurity.class, loginName.trim());
		// Example: with a limit of 5, four errors still allow a try, and five errors block it.
		return record == null || record.getErrorTimes() < maxTimes;
	}

	/**
	 * 密码有效期
	 *
	 * @param staff     人员
	 * @param timeLimit 有效天数
	 * @param isModify  true 密码刚修改，从现在起重新计算有效期
	 * @return true 密码已过期
	 */
	@Transactional
	public boolean checkPwValidity(Staff staff, String timeLimit, boolean isModify) {
		long now = System.currentTimeMillis();
		StaffSecurity record = baseDao.get(StaffSecurity.class, staff.getLoginName());
		// 修改了密码，或还没有记录密码设置时间：从现在起计算
		if (isModify || record == null || record.getPwTime() == 0) {
			if (record == null) {
				record = new StaffSecurity(staff.getLoginName());
				record.setPwTime(now);
				baseDao.save(record);
			} else {
				record.setPwTime(now);
				baseDao.update(record);
			}
			return false;
		}
		// timeLimit must be a whole number of days. Text that is not numeric throws
		// NumberFormatException, and null throws NullPointerException.
		long days = Long.parseLong(timeLimit.trim());
		// The 24L keeps the arithmetic in long; for example, 90 days = 7,776,000,000 ms, which
		// exceeds the int range.
		return now - record.getPwTime() > days * 24L * 60 * 60 * 1000;
	}

	/**
	 * 配置的登录错误次数，未配置时为 0
	 */
	private int getMaxTimes() {
		String loginErrorTimes = ConfigItem.LoginErrorTimes.getVal();
		if (StringUtil.isEmpty(loginErrorTimes)) {
			return 0;
		}
		// A setting that is not numeric throws NumberFormatException to every caller.
		return Integer.parseInt(loginErrorTimes.trim());
	}
}
