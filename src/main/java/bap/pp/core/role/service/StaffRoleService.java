/*
 * Maintains and reads staff-to-role links in StaffRoleRelation through the inherited baseDao.
 */
package bap.pp.core.role.service;

import bap.core.service.BaseService;
import bap.pp.core.role.domain.Role;
import bap.pp.core.role.domain.StaffRoleRelation;

import java.util.Collection;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 人员与用户组关系
 */
@Service
public class StaffRoleService extends BaseService {

	/**
	 * 设置用户组的人员：删除原有关系，保存staffIds中的人员
	 * @param roleId 用户组ID
	 * @param staffIds 人员ID，为null时用户组不再有人员
	 */
	@Transactional
	public void saveRoleStaff(String roleId, String[] staffIds) {
		// Deletes every existing link for the role first, so the call replaces the membership
		// instead of adding to it. Because it runs in one transaction, a runtime failure while
		// saving also rolls back the delete.
		baseDao.execNoResultHql("delete from StaffRoleRelation where roleId=?", new Object[]{roleId});
		if (staffIds != null) {
			for (String staffId : staffIds) {
				baseDao.save(new StaffRoleRelation(staffId, roleId));
			}
		}
	}

	/**
	 * 取得人员所属的未删除用户组，按用户组排序码升序
	 * @param staffId 人员ID
	 */
	@Transactional(readOnly = true)
	public Collection<Role> getRoleCollectionByStaff(String staffId) {
		// HQL follows the lazy role link, keeps only roles whose deleted flag is 0, and sorts them
		// by order code.
		return baseDao.findByHql("select r.role from StaffRoleRelation as r where r.role.deleted=0 and r.staffId=? order by r.role.orderCode asc",
				new Object[]{staffId});
	}
}
