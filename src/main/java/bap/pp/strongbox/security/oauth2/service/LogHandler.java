/*
 * Service over OauthAccessLog rows: checkLimit counts the day's passed calls for one client
 * permission and compares the count with its limit, and saveAccessLog writes one row inside a
 * write transaction.
 */
package bap.pp.strongbox.security.oauth2.service;

import bap.core.service.BaseService;
import bap.pp.strongbox.permission.domain.ClientPermission;
import bap.pp.strongbox.security.oauth2.domain.OauthAccessLog;
import bap.util.DateUtil;
import bap.util.StringUtil;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * OAuth2 接口访问：访问次数限制与访问日志
 */
@Service
public class LogHandler extends BaseService {

	/**
	 * 访问次数限制：当天已通过的访问次数小于 visitlimit 时放行，visitlimit 为空或0时不限
	 */
	@Transactional(readOnly = true)
	public boolean checkLimit(ClientPermission clientPermission) {
		if (StringUtil.isEmpty(clientPermission.getVisitlimit()) || Integer.parseInt(clientPermission.getVisitlimit()) <= 0) {
			return true;
		}
		// Counts passed rows for this permission id whose accessTime is at or after today's date
		// string; with a limit of 3 and 3 passed calls today it returns false.
		int count = baseDao.getCountByHql("select count(*) from OauthAccessLog where permissionId=? and pass=? and accessTime>=?",
				new Object[]{clientPermission.getId(), true, DateUtil.format("yyyy-MM-dd")});
		return count < Integer.parseInt(clientPermission.getVisitlimit());
	}

	/**
	 * 保存访问日志
	 */
	@Transactional
	public void saveAccessLog(HttpServletRequest request, OauthAccessLog accessLog) {
		baseDao.save(accessLog);
	}
}
