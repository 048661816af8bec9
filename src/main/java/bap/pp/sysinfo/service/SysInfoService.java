/*
 * Reads and writes system information, staff, department and session data through the inherited
 * baseDao. System information is handled as a single record: getSysInfo returns the first row,
 * saveOrUpdateSysInfo picks update or insert depending on whether the id is blank, and
 * deleteSysInfo removes it. getOnLineStaffs combines the StaffSessionRegistry's
 * principal-to-session map with Duty and Sex lookups to build one row per session. The staff-id
 * queries pad their parameter list so the IN clause always has at least one value.
 */
package bap.pp.sysinfo.service;

import bap.core.config.util.spring.SpringContextHolder;
import bap.core.dao.cache.CacheContract;
import bap.core.service.BaseService;
import bap.plugins.upload.service.AttachRowService;
import bap.pp.core.department.domain.Department;
import bap.pp.core.duty.domain.Duty;
import bap.pp.core.staff.domain.Staff;
import bap.pp.dict.domain.Sex;
import bap.pp.strongbox.security.config.CustomerSecurityUser;
import bap.pp.strongbox.security.config.StaffSessionRegistry;
import bap.pp.sysinfo.domain.SystemInfo;
import bap.pp.util.CommonUtil;
import bap.util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * 系统信息操作 Service
 */
@Service
@SuppressWarnings("unchecked")
public class SysInfoService extends BaseService {

	@Autowired
	private AttachRowService attachRowService;



	/**
	 * 获取所有员工
	 */
	@Transactional(readOnly = true)
	public List<Staff> getAllStaff() {
		String sql = "from Staff where deleted = 0";
		return super.baseDao.findByHql(CacheContract.CACHEABLE, sql);
	}

	/**
	 * 得到根级单位集合
	 */
	@Transactional(readOnly = true)
	public List<Department> getRootDepartments() {
		String sql = "from Department where parentId is null and deleted=0";
		return super.baseDao.findByHql(CacheContract.CACHEABLE, sql);
	}

	/**
	 * 获取一级行政单位
	 */
	@Transactional(readOnly = true)
	public List<Department> getOneLevelDepartments() {
		// Root departments come first in the result, followed by their direct children ordered by
		// orderCode. The children are appended to the roots list, and that list is returned.
		List<Department> departmentList = getRootDepartments();//先获取根目录
		String sql = "from Department  where deleted=0 and parent.parentId is null order by orderCode asc ";
		List<Department> departments = super.baseDao.findByHql(CacheContract.CACHEABLE, sql);  //一级目录
		departmentList.addAll(departments);
		return departmentList;

	}
	/**
	 * 根据查询条件，返回登录员工列表
	 * @param staffIds
	 * @param pageNumber
	 * @param pageSize
	 */
	@Transactional(readOnly = true)
	public List<Staff> getLogInStaffs(Set<String> staffIds, int pageNumber, int pageSize) {
		List<Object> paramList = new ArrayList<>();
		for (Object staffId : staffIds) {
			paramList.add(staffId);
		}
		// The extra "-1" keeps the IN list non-empty. For staffIds {a, b} three parameters are
		// bound; for an empty set the query still runs with only "-1".
		paramList.add("-1");
		// The placeholder string is sized by paramList.size(), so it has to be built after the
		// padding value is appended.
		String hql = "from Staff where deleted = 0 and id in (" + CommonUtil.getSqlStr(paramList.size()) + ")";
		return super.baseDao.pageByHql(hql, pageNumber, pageSize, paramList.toArray());
	}

	/**
	 * 根据查询条件，返回登录员工数量
	 * @param staffIds
	 */
	@Transactional(readOnly = true)
	public int getLogInStaffsCount(Set<String> staffIds) {

		List<Object> paramList = new ArrayList<Object>();
		for (Object staffId : staffIds) {
			paramList.add(staffId);
		}
		paramList.add("-1");
		// Unlike getLogInStaffs, this is native SQL against the sys_staff table, bound with the
		// same padded parameter list.
		String sql = "select count(id) from sys_staff where deleted = 0 and id in (" + CommonUtil.getSqlStr(paramList.size()) + ")";
		return super.baseDao.getCountBySql(sql, paramList.toArray());
	}

	/**
	 * 获取系统信息
	 */
	@Transactional(readOnly = true)
	public SystemInfo getSysInfo() {
		List<SystemInfo> list = super.baseDao.findByHql(CacheContract.CACHEABLE, "from SystemInfo ");
		if (!CollectionUtils.isEmpty(list)) {
			// Only the first row is returned and any further rows are ignored. Null means no
			// record exists, and the controller turns that into an empty JSON object.
			return list.get(0);
		}
		return null;
	}

	/**
	 * 保存或修改系统信息
	 *
	 * @param systemInfo
	 */
	@Transactional
	public void saveOrUpdateSysInfo(SystemInfo systemInfo) {
		// A null, empty or whitespace-only id counts as new. For the id "  ", the id is reset to
		// null and the object is saved as a new row; otherwise it is updated by its id.
		if ((systemInfo.getId()) != null && !(systemInfo.getId()).trim().isEmpty()) {
			super.baseDao.update(systemInfo);
		} else {
			systemInfo.setId(null);
			super.baseDao.save(systemInfo);
		}
	}
	/**
	 *返回在线员工会话信息集合
	 * @param principals
	 */
	public List<Map<String,Object>> getOnLineStaffs(List<Object> principals){
		StaffSessionRegistry staffSessionRegistry = SpringContextHolder.getBean(StaffSessionRegistry.class);
		List<Map<String,Object>> returnlist=new ArrayList<>();
		if(!CollectionUtils.isEmpty(principals)) {
			for (int i = 0; i < principals.size(); i++) {
				// Each principal is cast to CustomerSecurityUser, so every principal in the
				// registry has to be of that type, as the login service produces.
				CustomerSecurityUser customerSecurityUser = (CustomerSecurityUser) principals.get(i);
				// The principal object itself is the key into the registry's session map.
				Set<String> sessionIds = staffSessionRegistry.getPrincipalSessionsMap().get(principals.get(i));
				if(!CollectionUtils.isEmpty(sessionIds)) {
					Iterator it=sessionIds.iterator();
					while (it.hasNext()){
						// One map is emitted per session id, so a staff member with two sessions
						// appears twice. With 2 principals holding 1 and 2 sessions, the list has
						// 3 entries.
						String sessionId=(String)it.next();
						Map<String,Object> map=new HashMap<>();
						map.put("staffName", customerSecurityUser.getStaff().getName());
						map.put("loginName", customerSecurityUser.getStaff().getLoginName());
						//获取职务
						Duty duty = this.baseDao.get(Duty.class,customerSecurityUser.getStaff().getDutyId());
						// dutyName and sexName are left out of the map when the referenced Duty or
						// Sex record does not exist.
						if(duty!=null){
							map.put("dutyName", duty.getName());
						}
						//性别
						Sex sex= this.baseDao.get(Sex.class,customerSecurityUser.getStaff().getSexCode());
						if (sex!=null){
							map.put("sexName",sex.getName());
						}
						// The session information is fetched separately for each field. It
						// supplies the expired flag and the last request time, which is formatted
						// as yyyy-MM-dd HH:mm:ss.
						map.put("isExpired",staffSessionRegistry.getSessionInformation(sessionId).isExpired());
						// 最后请求时间
						map.put("lastRequestTime",DateUtil.format(staffSessionRegistry.getSessionInformation(sessionId).getLastRequest(),"yyyy-MM-dd HH:mm:ss"));
						returnlist.add(map);
					}
				}
			}
		}
		return returnlist;
	}

	/**
	 * 系统信息还原
	 */
	@Transactional
	public void deleteSysInfo() {
		List<SystemInfo> list = super.baseDao.findByHql(CacheContract.CACHEABLE, "from SystemInfo ");
		// The delete is issued only when at least one SystemInfo row is found; with none, the call
		// does nothing.
		if (!CollectionUtils.isEmpty(list)) {
			super.baseDao.delete(SystemInfo.class);
		}
	}

}
