/*
 * Works out which staff members, roles or departments a visitor holds on a menu through
 * AccessRecord rows, and which of a requested set of them should be added or removed. The
 * intervieweeType string picks the entity in every method: "1" is Staff, "2" is Role and "3" is
 * Department. That choice sets both the HQL entity queried and the empty template instance handed
 * to accessInterfaceService, which builds the add or delete list. Every query runs through the
 * inherited baseDao with the cacheable flag. For any other type value, the lists and the template
 * stay null.
 */
package access.service;

import bap.core.dao.cache.CacheContract;
import bap.core.service.BaseService;
import bap.pp.core.access.domain.AccessInterface;
import bap.pp.core.access.service.AccessLogService;
import bap.pp.core.department.domain.Department;
import bap.pp.core.role.domain.Role;
import bap.pp.core.staff.domain.Staff;
import bap.pp.util.CommonUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("accessRecordServiceCore")
public class AccessRecordServiceCore extends BaseService {
	
	/**
	 * Of the four injected services, only accessInterfaceService is called by the methods here;
	 * the other three are reachable only through the getters and setters below.
	 */
	@Autowired
	private AccessLogService<Department> departmentService;
	@Autowired
	private AccessLogService<Staff> staffService;
	@Autowired
	private AccessLogService<Role> roleService;
	@Autowired
	private AccessLogService<AccessInterface> accessInterfaceService;

	/**
	 * 获取需要添加的权限记录
	 * @param menuCode
	 * @param visitorId
	 * @param intervieweeIds
	 * @param intervieweeType
	 * @param userType 
	 * @return
	 */
	private List<AccessInterface> addAccess(String menuCode, String visitorId,List<String> intervieweeIds, String intervieweeType, String userType) {
		List<AccessInterface> oldAccess = null;
		// Existing grants come from AccessRecord, and the requested entities are loaded by id.
		// Both lists go to getAddAccess, which produces the result.
		List<AccessInterface> newAccess = findInterviewees(menuCode, visitorId, intervieweeIds, intervieweeType, userType); 
		List<AccessInterface> allAccess = findIntervieweesByIds(intervieweeIds, intervieweeType);
		// Stays null when intervieweeType is not "1", "2" or "3", and is passed on as null in that
		// case.
		AccessInterface accessInterface=null;
		//intervieweeType 1 职员2 角色3 部门
		if ("1".equals(intervieweeType)) {
			accessInterface=new Staff();
		}else if ("2".equals(intervieweeType)) {
			accessInterface=new Role();
		}else if ("3".equals(intervieweeType)) {
			accessInterface=new Department();
		}
		return accessInterfaceService.getAddAccess(newAccess, allAccess,accessInterface);
	}

	/**
	 * 获取需要删除的权限记录
	 * @param menuCode
	 * @param visitorId
	 * @param intervieweeIds
	 * @param intervieweeType
	 * @param userType 
	 * @return
	 */
	private List<AccessInterface> deleteAccess(String menuCode, String visitorId,List<String> intervieweeIds, String intervieweeType, String userType) {
		AccessInterface accessInterface=null;
		//intervieweeType 1 职员2 角色3 部门
		if ("1".equals(intervieweeType)) {
			accessInterface=new Staff();
		}else if ("2".equals(intervieweeType)) {
			accessInterface=new Role();
		}else if ("3".equals(intervieweeType)) {
			accessInterface=new Department();
		}
		// Takes the same inputs as addAccess but hands them to getDeleteAccess. In both methods
		// the stored grants are the first argument and the requested entities the second.
		List<AccessInterface> oldAccess = findInterviewees(menuCode, visitorId, intervieweeIds, intervieweeType, userType); 
		List<AccessInterface> allAccess = findIntervieweesByIds(intervieweeIds, intervieweeType);
		return accessInterfaceService.getDeleteAccess(oldAccess, allAccess,accessInterface);
	}

	/**
	 * 查询被授权人的具体信息
	 * @param intervieweeIds
	 * @param intervieweeType
	 * @return
	 */
	private List<AccessInterface> findIntervieweesByIds(List<String> intervieweeIds, String intervieweeType) {
		List<AccessInterface> allAccess = null;
		//intervieweeType 1 职员2 角色3 部门
		if ("1".equals(intervieweeType)) {
			// getSqlStr is given the id count so that the in clause lines up with the bound ids
			// array. The three branches differ only in the entity name.
			allAccess=baseDao.findByHql(CacheContract.CACHEABLE, "from Staff where id in ("+CommonUtil.getSqlStr(intervieweeIds.size())+")", intervieweeIds.toArray());
		}else if ("2".equals(intervieweeType)) {
			allAccess=baseDao.findByHql(CacheContract.CACHEABLE, "from Role where id in ("+CommonUtil.getSqlStr(intervieweeIds.size())+")", intervieweeIds.toArray());
		}else if ("3".equals(intervieweeType)) {
			allAccess=baseDao.findByHql(CacheContract.CACHEABLE, "from Department where id in ("+CommonUtil.getSqlStr(intervieweeIds.size())+")", intervieweeIds.toArray());
		}
		return allAccess;
	}

	/**
	 * 查询原有的权限记录
	 * @param menuCode
	 * @param visitorId
	 * @param intervieweeIds
	 * @param intervieweeType
	 * @param userType 
	 * @return
	 */
	private List<AccessInterface> findInterviewees(String menuCode, String visitorId,List<String> intervieweeIds, String intervieweeType, String userType) {
		List<AccessInterface> oldAccess = null;
		if ("1".equals(intervieweeType)) {
			// The subquery takes intervieweeId values from AccessRecord rows that match menu, user
			// type, visitor and interviewee type, then loads the matching entity rows. userType
			// and intervieweeType are parsed to int first, so a null or non-numeric value throws
			// NumberFormatException before any query runs.
			oldAccess=baseDao.findByHql(CacheContract.CACHEABLE, 
					"from Staff where id in (select ac.intervieweeId " +
							"from AccessRecord as ac where ac.menuCode=? and ac.userType=? and ac.visitorId=? and ac.intervieweeType=?)",
					new Object[]{menuCode,Integer.parseInt(userType),visitorId,Integer.parseInt(intervieweeType)});
		}else if ("2".equals(intervieweeType)) {
			oldAccess=baseDao.findByHql(CacheContract.CACHEABLE, 
					"from Role where id in (select ac.intervieweeId " +
							"from AccessRecord as ac where ac.menuCode=? and ac.userType=? and ac.visitorId=? and ac.intervieweeType=?)",
					new Object[]{menuCode,Integer.parseInt(userType),visitorId,Integer.parseInt(intervieweeType)});
		}else if ("3".equals(intervieweeType)) {
			oldAccess=baseDao.findByHql(CacheContract.CACHEABLE, 
					"from Department where id in (select ac.intervieweeId " +
							"from AccessRecord as ac where ac.menuCode=? and ac.userType=? and ac.visitorId=? and ac.intervieweeType=?)",
					new Object[]{menuCode,Integer.parseInt(userType),visitorId,Integer.parseInt(intervieweeType)});
		}
		return oldAccess;
	}
	
	/**
	 * 查看已有授权人id
	 * @param menuCode
	 * @param visitorId
	 * @param userType
	 * @param intervieweeType
	 * @return
	 */
	public List<String> findIntervieweeIds(String menuCode, String visitorId,
			String userType,String intervieweeType) {
		List<String> oldAccess = null;
		// Uses the same four filters as findInterviewees but returns the raw intervieweeId strings
		// instead of entities. A non-numeric or null userType or intervieweeType fails in
		// Integer.parseInt.
		oldAccess=baseDao.findByHql(CacheContract.CACHEABLE, 
				"select intervieweeId "
				+ "from AccessRecord as sad where menuCode=? and userType=? and visitorId=? and intervieweeType=?",
				new Object[]{menuCode,Integer.parseInt(userType),visitorId,Integer.parseInt(intervieweeType)});
		return oldAccess;
	}
	
	public AccessLogService<Department> getDepartmentService() {
		return departmentService;
	}

	/**
	 * The setters let the field-injected services be swapped after construction, and the getters
	 * expose them. No logic here depends on them.
	 */
	public void setDepartmentService(
			AccessLogService<Department> departmentService) {
		this.departmentService = departmentService;
	}

	public AccessLogService<Staff> getStaffService() {
		return staffService;
	}

	public void setStaffService(AccessLogService<Staff> staffService) {
		this.staffService = staffService;
	}
	
	public AccessLogService<Role> getRoleService() {
		return roleService;
	}

	public void setRoleService(AccessLogService<Role> roleService) {
		this.roleService = roleService;
	}
	

}
