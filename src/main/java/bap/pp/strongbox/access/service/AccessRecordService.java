/*
 * Looks up the Staff, Role or Department entities linked to access records and compares an
 * existing set with a newly chosen set. intewType selects the entity: "1" for Staff, "2" for Role,
 * "3" for Department. getOldAccess reads the entities already recorded for a menu, visitor and
 * visitor type. getNewAccess loads the entities named by rightNodeIds. Both lists, plus an empty
 * instance of the chosen type, go to the injected AccessLogService, which works out the additions
 * or deletions. getInterVieweeId returns only the raw interviewee ids from AccessRecord.
 */
package bap.pp.strongbox.access.service;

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
public class AccessRecordService extends BaseService {

	/**
	 * Typed AccessLogService beans, one per entity kind, exposed through the getters and setters
	 * below.
	 */
	@Autowired
	private AccessLogService<Department> acDeptService;
	@Autowired
	private AccessLogService<Staff> acStaffService;
	@Autowired
	private AccessLogService<Role> acRoleService;

	/**
	 * Generic AccessLogService that receives the old and new lists in getAddAccess and
	 * getDeleteAccess.
	 */
	@Autowired
	private AccessLogService<AccessInterface> acService;

	/**
	 * Loads both lists before it chooses the type instance. An intewType other than "1", "2" or
	 * "3" leaves both lists and the instance null, and those nulls go to acService.getAddAccess.
	 */
	private List<AccessInterface> getAddAccess(String menuCode, String midNodeId, List<String> rightNodeIds, String intewType, String visitType) {
		List<AccessInterface> acList = null;
		List<AccessInterface> oldAccessList = getOldAccess(menuCode, midNodeId, rightNodeIds, intewType, visitType);
		List<AccessInterface> newAccessList = getNewAccess(rightNodeIds, intewType);
		AccessInterface t = null;
		if ("1".equals(intewType)) {
			t = new Staff();
		} else if ("2".equals(intewType)) {
			t = new Role();
		} else if ("3".equals(intewType)) {
			t = new Department();
		}
		acList = this.acService.getAddAccess(oldAccessList, newAccessList, t);
		return acList;
	}

	/**
	 * Takes the same inputs as getAddAccess but asks acService for the records to remove instead
	 * of the ones to add.
	 */
	private List<AccessInterface> getDeleteAccess(String menuCode, String midNodeId, List<String> rightNodeIds, String intewType, String visitType) {
		AccessInterface t = null;
		if ("1".equals(intewType)) {
			t = new Staff();
		} else if ("2".equals(intewType)) {
			t = new Role();
		} else if ("3".equals(intewType)) {
			t = new Department();
		}
		List<AccessInterface> oldAccessList = getOldAccess(menuCode, midNodeId, rightNodeIds, intewType, visitType);
		List<AccessInterface> newAccessList = getNewAccess(rightNodeIds, intewType);
		List<AccessInterface> acList = this.acService.getDeleteAccess(oldAccessList, newAccessList, t);
		return acList;
	}

	/**
	 * Builds the in-list with CommonUtil.getSqlStr sized to rightNodeIds and binds the ids
	 * themselves as parameters; CacheContract.CACHEABLE marks the query as cacheable. Returns null
	 * for an unrecognized intewType.
	 */
	private List<AccessInterface> getNewAccess(List<String> rightNodeIds, String intewType) {
		List<AccessInterface> acList = null;
		if ("1".equals(intewType)) {
			acList = baseDao.findByHql(CacheContract.CACHEABLE, "from Staff where id in (" + CommonUtil.getSqlStr(rightNodeIds.size()) + ")", rightNodeIds.toArray());
		} else if ("2".equals(intewType)) {
			acList = baseDao.findByHql(CacheContract.CACHEABLE, "from Role where id in (" + CommonUtil.getSqlStr(rightNodeIds.size()) + ")", rightNodeIds.toArray());
		} else if ("3".equals(intewType)) {
			acList = baseDao.findByHql(CacheContract.CACHEABLE, "from Department where id in (" + CommonUtil.getSqlStr(rightNodeIds.size()) + ")", rightNodeIds.toArray());
		}
		return acList;
	}

	/**
	 * Selects entities whose id appears as intervieweeId in AccessRecord rows matching menuCode,
	 * visitType, midNodeId and the same intewType. In each branch the record's intervieweeType
	 * therefore agrees with the entity table being queried.
	 */
	private List<AccessInterface> getOldAccess(String menuCode, String midNodeId, List<String> rightNodeIds, String intewType, String visitType) {
		List<AccessInterface> acList = null;
		if ("1".equals(intewType)) {
			// visitType and intewType are parsed to int to match the record columns; a non-numeric
			// value throws NumberFormatException.
			acList = baseDao
					.findByHql(
							CacheContract.CACHEABLE,
							"from Staff where id in (select ac.intervieweeId from AccessRecord as ac where ac.menuCode=? and ac.userType=? and ac.visitorId=? and ac.intervieweeType=?)",
							new Object[] { menuCode, Integer.parseInt(visitType), midNodeId, Integer.parseInt(intewType) });
		} else if ("2".equals(intewType)) {
			acList = baseDao
					.findByHql(
							CacheContract.CACHEABLE,
							"from Role where id in (select ac.intervieweeId from AccessRecord as ac where ac.menuCode=? and ac.userType=? and ac.visitorId=? and ac.intervieweeType=?)",
							new Object[] { menuCode, Integer.parseInt(visitType), midNodeId, Integer.parseInt(intewType) });
		} else if ("3".equals(intewType)) {
			acList = baseDao
					.findByHql(
							CacheContract.CACHEABLE,
							"from Department where id in (select ac.intervieweeId from AccessRecord as ac where ac.menuCode=? and ac.userType=? and ac.visitorId=? and ac.intervieweeType=?)",
							new Object[] { menuCode, Integer.parseInt(visitType), midNodeId, Integer.parseInt(intewType) });
		}
		return acList;
	}

	/**
	 * 获得访问者在某菜单下的所有被访问者ID
	 * 
	 * @param menuCode
	 * @param visitId
	 * @param visitType
	 * @param intervieweeType
	 * @return
	 */
	public List<String> getInterVieweeId(String menuCode, String visitId, String visitType, String intervieweeType) {
		// Uses the same filter as getOldAccess but projects only intervieweeId, so callers get id
		// strings without loading entities. Both type arguments must be numeric strings, or
		// Integer.parseInt throws.
		List<String> vistIds = baseDao.findByHql(CacheContract.CACHEABLE,
				"select intervieweeId from AccessRecord as sad where menuCode=? and userType=? and visitorId=? and intervieweeType=?",
				new Object[] { menuCode, Integer.parseInt(visitType), visitId, Integer.parseInt(intervieweeType) });
		return vistIds;
	}

	public AccessLogService<Department> getAcDeptService() {
		return acDeptService;
	}

	public void setAcDeptService(AccessLogService<Department> acDeptService) {
		this.acDeptService = acDeptService;
	}

	public AccessLogService<Staff> getAcStaffService() {
		return acStaffService;
	}

	public void setAcStaffService(AccessLogService<Staff> acStaffService) {
		this.acStaffService = acStaffService;
	}

	public AccessLogService<Role> getAcRoleService() {
		return acRoleService;
	}

	public void setAcRoleService(AccessLogService<Role> acRoleService) {
		this.acRoleService = acRoleService;
	}

}
