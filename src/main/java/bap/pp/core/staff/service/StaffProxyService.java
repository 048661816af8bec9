/*
 * Pages the staff of one department with HQL, and joins the staff-role and role tables when
 * staffService.checkRoleName reports that the search condition uses role names. get stores the
 * count from getCount and calls getList only when that count is positive; get2JSON serialises the
 * resulting Page. Both queries build the same where text and parameters and pass them, with the
 * search condition, to CommonUtil.convertSql, which returns the where text at index 0 and the
 * parameter array at index 1.
 */
package bap.pp.core.staff.service;

import bap.core.ct.CTProcesser;
import bap.core.dao.BaseDao;
import bap.core.formbean.Page;
import bap.pp.common.service.IService;
import bap.pp.core.staff.domain.Staff;
import bap.pp.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.json.JSONException;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 员工代理类。 自动对具有角色名的查询进行sql转换
 */

@Service("staffProxyService")
public class StaffProxyService implements IService<Staff>{
	
	@Resource
	private BaseDao baseDao;
	@Resource
	@Lazy(true)
	private StaffService staffService;
	
	@Override
	@Transactional(readOnly = true)
	public String get2JSON(Page page,String departmentId) throws JSONException {
		return this.get(page,departmentId).toJSONString(); 
	}

	@Transactional(readOnly = true)
	public Page get(Page page,String departmentId) {
		// The count runs first; when it is zero, page.data is left as it was and no page query
		// runs.
		page.total = this.getCount(page,departmentId);
		if (page.total > 0) {
			page.data = getList(page,departmentId);
		}
		return page;
	}

	@Transactional(readOnly = true)
	public int getCount(Page page,String departmentId) {
		boolean isLinked = staffService.checkRoleName(page.searchCondition);
		String hql = "select count(*) from Staff s ";
		String where = "s.departmentId=? and s.deleted !=? and s.id<>?";
		// The join conditions are added only when role tables are in the FROM clause, so a plain
		// search never joins them.
		if (isLinked) {
			hql += " ,StaffRoleRelation sr,Role r ";
			where+=" and s.id=sr.staffId and sr.roleId=r.id ";
		}
		
		List params = new ArrayList();
		params.add(departmentId);
		// The value 1 binds to "s.deleted !=?", so rows whose deleted flag is 1 are left out.
		params.add(1);
		//排除系统管理员 超级用户
		params.add("402881f7347e754501347e9d325c0003");
		
		List restlt =CommonUtil.convertSql(page.searchCondition, where, params);
		return baseDao.getCountByHql(hql + restlt.get(0),
				(Object[]) restlt.get(1));
	}

	@Transactional(readOnly = true)
	public List<Staff> getList(Page page,String departmentId) {
		boolean isLinked = staffService.checkRoleName(page.searchCondition);
		String hql = "select s from Staff s ";
		String where = "s.departmentId=? and s.deleted !=? and s.id<>?";
		if (isLinked) {
			hql += " ,StaffRoleRelation sr,Role r ";
			where+=" and s.id=sr.staffId and sr.roleId=r.id ";
		}
		List params = new ArrayList();
		// The parameter order must match the three placeholders: department id, deleted flag,
		// excluded staff id.
		params.add(departmentId);
		params.add(1);
		params.add("402881f7347e754501347e9d325c0003");
		List restlt =CommonUtil.convertSql(page.searchCondition, where, params);
		// The fallback order passed to rewriteOrderStr sorts by department order code, then staff
		// order code, then id.
		return baseDao.pageByHql(hql + restlt.get(0) 
				+ CTProcesser.rewriteOrderStr(page.orderCondition, " s.dept.orderCode asc, s.orderCode asc, s.id asc"),
				page.page, page.pageSize, (Object[]) restlt.get(1));
	}

	@Override
	public String get2JSON(Page page) {
		return null;
	}
}
