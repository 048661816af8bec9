/*
 * Decides which resources and menus a staff member may reach, and maintains the permission rows
 * that grant them. Each permission row links a resource to an owner: ownerType 0 is a single staff
 * member, 1 is a role and 2 is a department. A resourceType of 0 marks a menu grant and 1 marks a
 * resource (path) grant. The lookup methods collect the staff member's role ids from RoleService
 * and their department ancestry from DepartmentService, then bind them by position into HQL whose
 * in-lists are sized to match. The write methods change rows through baseDao and call the log
 * helpers, which read the current staff from AuthInfoUtil and name owners through
 * getOwnerDescription.
 */
package bap.pp.strongbox.permission.service;

import bap.core.config.util.web.CurrentInfo;
import bap.core.logger.LoggerBox;
import bap.core.service.BaseService;
import bap.pp.core.department.domain.Department;
import bap.pp.core.department.service.DepartmentService;
import bap.pp.core.role.domain.Role;
import bap.pp.core.role.service.RoleService;
import bap.pp.core.staff.domain.Staff;
import bap.pp.core.staff.service.StaffService;
import bap.pp.strongbox.permission.domain.ResourcePermission;
import bap.pp.strongbox.resource.domain.Resource;
import bap.pp.strongbox.resource.service.ResourceService;
import bap.pp.util.AuthInfoUtil;
import bap.pp.util.CommonUtil;
import bap.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class ResourcePermissionService extends BaseService {
	/**
	 * Lazy injection supplies a proxy that resolves the bean on first use, so these services need
	 * not be ready when this one is built; the same holds for the three fields below.
	 */
	@Lazy(true)
	@Autowired
	private RoleService roleService;
	@Lazy(true)
	@Autowired
	private StaffService staffService;
	@Lazy(true)
	@Autowired
	private DepartmentService departmentService;
	@Lazy(true)
	@Autowired
	private ResourceService resourceService;
	/**
	 * 检查一个员工是否有权限访问一个资源
	 * 
	 * @param resourceId
	 * @param staff
	 * @return
	 */
	@Transactional(readOnly=true)
	public boolean hasResourceAccess(String resourceId,Staff staff){
		// Counts path grants attached to the resource, and the resource itself must also be of
		// type 1, so menu grants never switch this check on.
		int count = baseDao.getCountByHql("select count(*) from ResourcePermission where resource.id=? and resource.type=1 and resourceType=1 ", new Object[]{resourceId});
		// Once any such grant exists, access depends on the staff member matching one of them. A
		// null staff or a blank id makes getResourcePermissionList return null, which isEmpty
		// treats as empty, so such calls are refused.
		if(count>0){
			List<ResourcePermission> resourcePermissionList = this.getResourcePermissionList(staff,resourceId);
			if(CollectionUtils.isEmpty(resourcePermissionList)){
				return false;
			}else{
				return true;
			}
		}else{
			//资源库中没有的资源，一律放行
			return true;
		}
	}
	
	/**
	 * Returns the resourceType 1 grants on one resource that reach the staff member directly,
	 * through any of their roles, or through their own department or any ancestor department. It
	 * returns null, not an empty list, when the resource id, the staff or the staff id is missing.
	 */
	@Transactional(readOnly = true)
	public List<ResourcePermission> getResourcePermissionList(Staff staff,
			String resourceId) {
		List<ResourcePermission> resourcePermissionList =null ;
		if (StringUtil.isNotEmpty(resourceId) && staff!=null &&  StringUtil.isNotEmpty(staff.getId())){
			List<Object> paramsList = new ArrayList<Object>();
			List<String> roleIdList = this.roleService.getIdListByStaffId(staff.getId());
			// Ancestor ids come first and the staff member's own department is appended, so a
			// grant on any department above them also applies.
			List<String> parentIdList = this.departmentService.getParentIds(staff.getDepartmentId());
			parentIdList.add(staff.getDepartmentId());
			// The role clause is left out entirely when the staff member has no roles, so the
			// query never carries an in-list built from zero ids.
			if (!CollectionUtils.isEmpty(roleIdList)){
				// Parameters bind by position in the order of the ? marks: resource id, staff id,
				// role ids, then department ids. Example: roles r1, r2 and departments d0, d1 give
				// [resId, staffId, r1, r2, d0, d1], with getSqlStr called for 2 roles and for 2
				// departments.
				paramsList.add(resourceId);
				paramsList.add(staff.getId());
				paramsList.addAll(roleIdList);
				paramsList.addAll(parentIdList);
				resourcePermissionList = baseDao
						.findByHql("from ResourcePermission where resource.id=?  and resourceType=1 and ((ownerType=0 and ownerId=?) or (ownerType=1 and ownerId in("
								+ CommonUtil.getSqlStr(roleIdList.size())
								+ ")) or (ownerType=2 and ownerId in("+CommonUtil.getSqlStr(parentIdList.size())+")))",
								paramsList.toArray());
			} else {
				// The same order without roles: resource id, staff id, then the department ids.
				paramsList.add(resourceId);
				paramsList.add(staff.getId());
				paramsList.addAll(parentIdList);
				resourcePermissionList = baseDao.findByHql(
						"from ResourcePermission where resource.id=?  and resourceType=1 and ((ownerType=0 and ownerId=?) or (ownerType=2 and ownerId in ("+CommonUtil.getSqlStr(parentIdList.size())+")))",paramsList.toArray());
			}
		}
		return resourcePermissionList;
	}

	/**
	 * Menu counterpart of getResourcePermissionList, with the same owner matching, except that
	 * both the resource's type and the grant's resourceType must be 0. It also returns null on
	 * missing input.
	 */
	@Transactional(readOnly = true)
	public List<ResourcePermission> getMenuPermissionList(Staff staff,
			String resourceId) {
		List<ResourcePermission> resourcePermissionList =null ;
		if (StringUtil.isNotEmpty(resourceId) && staff!=null &&  StringUtil.isNotEmpty(staff.getId())){
			List<String> roleIdList = this.roleService.getIdListByStaffId(staff.getId());
			List<String> parentIdList = this.departmentService.getParentIds(staff.getDepartmentId());
			parentIdList.add(staff.getDepartmentId());
			List<Object> paramList = new ArrayList<Object>();
			if (!CollectionUtils.isEmpty(roleIdList)){
				paramList.add(resourceId);
				paramList.add(staff.getId());
				paramList.addAll(roleIdList);
				paramList.addAll(parentIdList);
				resourcePermissionList = baseDao
						.findByHql("from ResourcePermission where resource.id=? and resource.type=0 and resourceType=0 and ((ownerType=0 and ownerId=?) or (ownerType=1 and ownerId in("
								+ CommonUtil.getSqlStr(roleIdList.size())
								+ ")) or (ownerType=2 and ownerId in("+CommonUtil.getSqlStr(parentIdList.size())+")))",
								paramList.toArray());
			} else {
				paramList.add(resourceId);
				paramList.add(staff.getId());
				paramList.addAll(parentIdList);
				resourcePermissionList = baseDao.findByHql(
						"from ResourcePermission where resource.id=? and resource.type=0 and resourceType=0 and ((ownerType=0 and ownerId=?) or (ownerType=2 and ownerId in ("+CommonUtil.getSqlStr(parentIdList.size())+")))",paramList.toArray());
			}
		}
		return resourcePermissionList;
	}
	/**
	 * Lists the menu resources the staff member can see through direct, role or department grants,
	 * optionally narrowed by part of the menu name, sorted by orderCode. It first collects
	 * distinct resource ids, then loads the Resource rows in a second query. With no staff id or
	 * no matching grant, the result is an empty list.
	 */
	@Transactional(readOnly=true)
	public List<Resource> getMenus(Staff staff,String menuName){
		List<Resource> resultList = new ArrayList<Resource>();
		List<String> resultIdList = null;
		if(staff!=null && StringUtil.isNotEmpty(staff.getId())){
			List<String> roleIdList = this.roleService.getIdListByStaffId(staff.getId());
			List<String> parentIdList = this.departmentService.getParentIds(staff.getDepartmentId());
			parentIdList.add(staff.getDepartmentId());
			if(!CollectionUtils.isEmpty(roleIdList)){
				if(StringUtil.isNotEmpty(menuName)){
					// The array layout follows the order of the ? marks below: role ids,
					// department ids, staff id, then the like pattern, hence the two extra slots.
					// Example: 2 roles and 3 departments give length 7, with the staff id at index
					// 5 and the pattern at 6.
					String[] idArray = new String[roleIdList.size()+parentIdList.size()+2];
					for(int i=0;i<roleIdList.size();i++){
						idArray[i]=roleIdList.get(i);
					}
					// Index i starts at roleIdList.size(), so i minus that size walks parentIdList
					// from 0.
					for(int i=roleIdList.size();i<parentIdList.size()+roleIdList.size();i++){
						idArray[i] = parentIdList.get(i - roleIdList.size());
					}
					idArray[idArray.length-2]=staff.getId();
					// Wrapping the name in % lets the like match anywhere in the menu name; a % or
					// _ inside the name also acts as a wildcard.
					idArray[idArray.length-1]="%"+menuName+"%";
					String roleSqlStr = CommonUtil.getSqlStr(roleIdList.size());
					String deptSqlStr = CommonUtil.getSqlStr(parentIdList.size());
					resultIdList = baseDao.findByHql("select distinct permission.resourceId from ResourcePermission permission where "
													+" permission.resourceType=0 and ( "
													+"(permission.ownerType=1 and permission.ownerId in ("+roleSqlStr+"))" 
													+" or (permission.ownerType=2 and permission.ownerId in("+deptSqlStr+"))" 
													+" or (permission.ownerType=0 and permission.ownerId=?) ) "
													+"and permission.resource.name like ? ",idArray);
				}else{
					// There is only one extra slot, for the staff id, because no name filter is
					// bound.
					String[] idArray = new String[roleIdList.size()+parentIdList.size()+1];
					for(int i=0;i<roleIdList.size();i++){
						idArray[i]=roleIdList.get(i);
					}
					for(int i=roleIdList.size();i<parentIdList.size()+roleIdList.size();i++){
						idArray[i] = parentIdList.get(i - roleIdList.size());
					}
					idArray[idArray.length-1]=staff.getId();
					String roleSqlStr = CommonUtil.getSqlStr(roleIdList.size());
					String deptSqlStr = CommonUtil.getSqlStr(parentIdList.size());
					resultIdList = baseDao.findByHql("select distinct permission.resourceId from ResourcePermission permission where "
													+"permission.resourceType=0 and ( "
													+"(permission.ownerType=1 and permission.ownerId in("+roleSqlStr+"))" 
													+" or (permission.ownerType=2 and permission.ownerId in("+deptSqlStr+"))" 
													+" or (permission.ownerType=0 and permission.ownerId=?) ) ",idArray);
				}
			}else{
				if(StringUtil.isNotEmpty(menuName)){
					// Without roles, this query puts the staff clause first, so the staff id moves
					// to index 0, departments fill indexes 1 to size, and the pattern goes last.
					String[] idArray = new String[parentIdList.size()+2];
					idArray[0]=staff.getId();
					for(int i=0;i<parentIdList.size();i++){
						idArray[i+1] = parentIdList.get(i);
					}
					idArray[idArray.length-1]="%"+menuName+"%";
					String deptSqlStr = CommonUtil.getSqlStr(parentIdList.size());
					resultIdList = baseDao.findByHql("select distinct permission.resourceId from ResourcePermission permission where "
							+" permission.resourceType=0 "
							+" and ((permission.ownerType=0 and permission.ownerId=?) "
							+"or (permission.ownerType=2 and permission.ownerId in ("+deptSqlStr+"))) "
							+"and permission.resource.name like ? ",idArray);
				}else{
					// Staff id at index 0 followed by the department ids, matching the clause
					// order of the query below.
					String[] idArray = new String[parentIdList.size()+1];
					idArray[0]=staff.getId();
					for(int i=0;i<parentIdList.size();i++){
						idArray[i+1] = parentIdList.get(i);
					}
					String deptSqlStr = CommonUtil.getSqlStr(parentIdList.size());
					resultIdList = baseDao.findByHql("select distinct permission.resourceId from ResourcePermission permission where "
							+"permission.resourceType=0 and "
							+"((permission.ownerType=0 and permission.ownerId=?) "
							+"or (permission.ownerType=2 and permission.ownerId in ("+deptSqlStr+")))",idArray);
				}
			}
		}
		// The second step turns the distinct ids into full Resource objects; it is skipped when
		// nothing matched, so the empty list created at the start is returned.
		if(!CollectionUtils.isEmpty(resultIdList)){
			resultList = baseDao.findByHql("from Resource where id in("+CommonUtil.getSqlStr(resultIdList.size())+") order by orderCode asc",resultIdList.toArray());
		}
		return resultList;
	}
	/**
	 * Uses the same grant matching as getMenus but selects the children of one parent menu; a
	 * blank parentId selects top-level menus whose pid is null.
	 */
	@Transactional(readOnly=true)
	public List<Resource> getMenusByParent(Staff staff,String parentId){
		List<Resource> resultList = new ArrayList<Resource>();
		List<String> resultIdList = null;
		if(staff!=null && StringUtil.isNotEmpty(staff.getId())){
			List<String> roleIdList = this.roleService.getIdListByStaffId(staff.getId());
			List<String> parentIdList = this.departmentService.getParentIds(staff.getDepartmentId());
			parentIdList.add(staff.getDepartmentId());
			if(!CollectionUtils.isEmpty(roleIdList)){
				if(StringUtil.isNotEmpty(parentId)){
					// Layout: role ids, department ids, staff id, then parentId in the last slot
					// to match the trailing pid=?.
					String[] idArray = new String[roleIdList.size()+parentIdList.size()+2];
					for(int i=0;i<roleIdList.size();i++){
						idArray[i]=roleIdList.get(i);
					}
					for(int i=roleIdList.size();i<parentIdList.size()+roleIdList.size();i++){
						idArray[i] = parentIdList.get(i - roleIdList.size());
					}
					idArray[idArray.length-2]=staff.getId();
					idArray[idArray.length-1]=parentId;
					String roleSqlStr = CommonUtil.getSqlStr(roleIdList.size());
					String deptSqlStr = CommonUtil.getSqlStr(parentIdList.size());
					resultIdList = baseDao.findByHql("select distinct permission.resourceId from ResourcePermission permission where "
													+" permission.resourceType=0 and "
													+"( (permission.ownerType=1 and permission.ownerId in ("+roleSqlStr+")) " 
													+"or (permission.ownerType=2 and permission.ownerId in("+deptSqlStr+")) "
													+"or (permission.ownerType=0 and permission.ownerId=?) ) "
													+"and permission.resource.pid=? ",idArray);
				}else{
					// No parentId is bound here, so only the staff id follows the role and
					// department ids.
					String[] idArray = new String[roleIdList.size()+parentIdList.size()+1];
					for(int i=0;i<roleIdList.size();i++){
						idArray[i]=roleIdList.get(i);
					}
					for(int i=roleIdList.size();i<parentIdList.size()+roleIdList.size();i++){
						idArray[i] = parentIdList.get(i - roleIdList.size());
					}
					idArray[idArray.length-1]=staff.getId();
					String roleSqlStr = CommonUtil.getSqlStr(roleIdList.size());
					String deptSqlStr = CommonUtil.getSqlStr(parentIdList.size());
					resultIdList = baseDao.findByHql("select distinct permission.resourceId from ResourcePermission permission where "
													+"permission.resourceType=0 and ( "
													+"(permission.ownerType=1 and permission.ownerId in("+roleSqlStr+"))" 
													+" or (permission.ownerType=2 and permission.ownerId in("+deptSqlStr+"))" 
													+" or (permission.ownerType=0 and permission.ownerId=?) ) "
													+"and permission.resource.pid is null ",idArray);
				}
			}else{
				if(StringUtil.isNotEmpty(parentId)){
					// The staff id goes first to match this query's clause order, departments
					// follow, and parentId goes last.
					String[] idArray = new String[parentIdList.size()+2];
					idArray[0]=staff.getId();
					for(int i=0;i<parentIdList.size();i++){
						idArray[i+1]=parentIdList.get(i);
					}
					idArray[idArray.length-1]=parentId;
					String deptSqlStr = CommonUtil.getSqlStr(parentIdList.size());
					resultIdList = baseDao.findByHql("select distinct permission.resourceId from ResourcePermission permission where "
							+" permission.resourceType=0 "
							+" and ((permission.ownerType=0 and permission.ownerId=?) "
							+"or (permission.ownerType=2 and permission.ownerId in ("+deptSqlStr+"))) "
							+"and permission.resource.pid=? ",idArray);
				}else{
					String[] idArray = new String[parentIdList.size()+1];
					idArray[0]=staff.getId();
					for(int i=0;i<parentIdList.size();i++){
						idArray[i+1] = parentIdList.get(i);
					}
					String deptSqlStr = CommonUtil.getSqlStr(parentIdList.size());
					resultIdList = baseDao.findByHql("select distinct permission.resourceId from ResourcePermission permission where "
							+"permission.resourceType=0 and "
							+"((permission.ownerType=0 and permission.ownerId=?) "
							+"or (permission.ownerType=2 and permission.ownerId in ("+deptSqlStr+"))) "
							+"and permission.resource.pid is null ",idArray);
				}
			}
		}
		// Loads the matched menus ordered by orderCode; an empty id list leaves the empty result.
		if(!CollectionUtils.isEmpty(resultIdList)){
			resultList = baseDao.findByHql("from Resource where id in("+CommonUtil.getSqlStr(resultIdList.size())+") order by orderCode asc",resultIdList.toArray());
		}
		return resultList;
	}

	/**
	 * Returns the menus granted to exactly this owner, without expanding roles or departments; a
	 * blank ownerId gives an empty list.
	 */
	@Transactional(readOnly=true)
	public List<Resource> getMenusByOwner(String ownerId,int ownerType) {
		List<Resource> resultResources = new ArrayList<Resource>();
		if(StringUtil.isNotEmpty(ownerId)){
			resultResources = baseDao.findByHql("select permission.resource from ResourcePermission permission where permission.resource.type=0 and permission.resourceType=0 and permission.ownerType=? and permission.ownerId=? order by permission.resource.orderCode asc",new Object[]{ownerType,ownerId});
		}
		return resultResources;
	}
	/**
	 * Like getMenusByOwner, but returns the grant rows and lets the caller choose the
	 * resourceType; the resource's own type is not filtered here.
	 */
	@Transactional(readOnly=true)
	public List<ResourcePermission> getPermissionsByOwner(String ownerId,int ownerType,int resourceType){
		List<ResourcePermission> resultList = new ArrayList<ResourcePermission>();
		if(StringUtil.isNotEmpty(ownerId)){
			resultList = baseDao.findByHql("from ResourcePermission permission where permission.resourceType=? and permission.ownerType=? and permission.ownerId=? order by permission.resource.orderCode asc",new Object[]{resourceType,ownerType,ownerId});
		}
		return resultList;
	}

	/**
	 * Returns every grant on the resource, of any owner type and any resourceType.
	 */
	@Transactional(readOnly=true)
	public List<ResourcePermission> getPermissionsByResource(String id) {
		return baseDao.findByHql("from ResourcePermission where resource.id=?",new Object[]{id});
	}
	
	/**
	 * Describes, for tree display, which of this staff member's roles, departments (own and
	 * ancestors) and own staff record hold a grant on the resource. Each entry carries ownerType,
	 * id, name and an icon URL built from the current request's context path, so an active request
	 * is needed. Roles are added first, then departments, then the staff entry.
	 */
	@Transactional(readOnly = true)
	public List<Map<String,Object>> getPermissionOwners(String resourceId,Staff staff){
		List<Map<String,Object>> ownerMapList = new ArrayList<Map<String,Object>>();
		if(staff!=null && StringUtil.isNotEmpty(staff.getId()) && StringUtil.isNotEmpty(resourceId)){
			//用户组
			List<Object[]> roleObjects = baseDao.findBySql("SELECT v.ownerType, v.roleId, sr.name FROM sys_role sr INNER JOIN ( SELECT srr.roleId roleId, rp.ownerType ownerType FROM sys_resource_permission rp INNER JOIN sys_staffrole srr ON rp.ownerId = srr.roleId WHERE rp.ownerType = 1 AND srr.staffId = ? AND rp.resourceId =? )  v ON sr.id = v.roleId",new Object[]{staff.getId(),resourceId});
			if(!CollectionUtils.isEmpty(roleObjects)){
				for(Object[] objects : roleObjects){
					Map<String,Object> roleMap = new HashMap<String,Object>();
					roleMap.put("ownerType", objects[0]);
					roleMap.put("id", objects[1]);
					roleMap.put("name", objects[2]);
					roleMap.put("icon", CurrentInfo.getRequest().getContextPath()+"/base/plugins/zTree_v3/metroStyle/img/group.png");
					ownerMapList.add(roleMap);
				}
			}
			
			//部门
			List<String> parentIds = this.departmentService.getParentIds(staff.getDepartmentId());
			parentIds.add(staff.getDepartmentId());
			// The resource id is appended after the department ids so that one array serves both
			// the in-list and the trailing resourceId=?, which is why the in-list is sized
			// size()-1. Example: ancestor d0 and own department d1 give [d0, d1, resId] and an
			// in-list for 2.
			parentIds.add(resourceId);
			List<Object[]> deptObjects = baseDao.findBySql("SELECT v.ownerType, dept.id, dept.name FROM sys_department dept INNER JOIN ( SELECT rp.ownerType, rp.ownerId FROM sys_resource_permission rp  WHERE rp.ownerType = 2  and rp.ownerId IN("+CommonUtil.getSqlStr(parentIds.size()-1)+") and rp.resourceId = ? )  v ON v.ownerId = dept.id", parentIds.toArray());
			if(!CollectionUtils.isEmpty(deptObjects)){
				for(Object[] objects : deptObjects){
					Map<String,Object> deptMap = new HashMap<String,Object>();
					deptMap.put("ownerType", objects[0]);
					deptMap.put("id", objects[1]);
					deptMap.put("name", objects[2]);
					deptMap.put("icon", CurrentInfo.getRequest().getContextPath()+"/base/plugins/zTree_v3/metroStyle/img/division.png");
					ownerMapList.add(deptMap);
				}
			}
			
			//用户
			List<Object[]> staffObjects = baseDao.findBySql("SELECT rp.ownerType, rp.ownerId, s.name FROM sys_resource_permission rp INNER JOIN sys_staff s ON rp.ownerId = s.id WHERE rp.ownerType = 0 AND s.id = ? AND rp.resourceId = ?", new Object[]{staff.getId(),resourceId});
			if(!CollectionUtils.isEmpty(staffObjects)){
				for(Object[] objects : staffObjects){
					Map<String,Object> staffMap = new HashMap<String,Object>();
					staffMap.put("ownerType", objects[0]);
					staffMap.put("id", objects[1]);
					staffMap.put("name", objects[2]);
					staffMap.put("icon", CurrentInfo.getRequest().getContextPath()+"/base/plugins/zTree_v3/metroStyle/img/user.png");
					ownerMapList.add(staffMap);
				}
			}
		}
		return ownerMapList;
	}
	/**
	 * Expands every grant on the resource into staff ids and returns those staff, optionally
	 * filtered by part of the name. Roles expand to their members, and a department grant covers
	 * that department and all of its child departments. An unknown resource id, a resource with
	 * no grants, or grants that reach no staff, yield an empty list.
	 */
	@Transactional(readOnly=true)
	public List<Staff> getStaffsByResource(String resourceId,String keywords){
		Resource resource = baseDao.get(Resource.class, resourceId);
		List<Staff> resultStaffs = new ArrayList<Staff>();
		if(resource!=null){
			// Grants of any resourceType are included.
			List<ResourcePermission> permissions = baseDao.findByHql("from ResourcePermission where resourceId=?", new Object[]{resourceId});
			if(!CollectionUtils.isEmpty(permissions)){
				// Ids may repeat when one staff member is reached by several grants; the distinct
				// sub-select in the final query collapses them.
				List<String> staffids = new ArrayList<String>();
				for(ResourcePermission permission : permissions){
					//用户
					if(permission.getOwnerType()==0){
						staffids.add(permission.getOwnerId());
					}else if(permission.getOwnerType()==1){
						//用户组
						staffids.addAll(this.roleService.getStaffIdList(permission.getOwnerId()));
					}else if(permission.getOwnerType()==2){
						//部门
						List<String> childIds= this.departmentService.getAllChildIds(permission.getOwnerId());
						// The granted department itself is added to its descendants so that its
						// own staff are included.
						childIds.add(permission.getOwnerId());
						staffids.addAll(baseDao.findByHql("select id from Staff where departmentId in ("+CommonUtil.getSqlStr(childIds.size())+") and id!='402881f7347e754501347e9d325c0003'", childIds.toArray()));
					}
				}
				// Grants that reach no staff (roles without members) leave nothing to look up.
				if(staffids.isEmpty()){
					return resultStaffs;
				}
				if(StringUtil.isNotEmpty(keywords)){
					// The pattern is appended last, so the in-list covers size()-1 entries and the
					// pattern binds to name like ?. Example: ids [a, b] become [a, b, %kw%] with
					// an in-list for 2.
					staffids.add("%"+keywords+"%");
					resultStaffs = baseDao.findByHql("from Staff where id in(select distinct id from Staff where id in("+CommonUtil.getSqlStr(staffids.size()-1)+") and name like ?)",staffids.toArray());
				}else{
					resultStaffs = baseDao.findByHql("from Staff where id in(select distinct id from Staff where id in("+CommonUtil.getSqlStr(staffids.size())+"))",staffids.toArray());
				}
			}
		}
		return resultStaffs;
	}
	/**
	 * 删除部分资源权限
	 * @param ownerId
	 * @param ownerType
	 * @param resourceIds
	 */
	@Transactional
	public void removeResourcePermissions(String ownerId, int ownerType, String[] resourceIds) {
		// Deletes the owner's grant on each listed resource and logs each deletion; ids that do
		// not resolve to a Resource are skipped without deleting anything. Null or empty input
		// does nothing.
		if (resourceIds != null && resourceIds.length > 0){
			for (String id : resourceIds){
				Resource resource = this.resourceService.getById(id);
				if (resource != null){
					// Deletes regardless of resourceType, so both menu and path grants of this
					// owner on the resource are removed.
					baseDao.execNoResultHql(
							"delete from ResourcePermission where ownerId=? and ownerType=? and  resource.id=? ",
							new Object[] { ownerId, ownerType,id });
					this.logPermissionRemoved(ownerId, ownerType, id);
				}
			}
		}
	}
	/**
	 * Replaces the owner's whole set of menu grants: all resourceType 0 rows for the owner are
	 * deleted first, then one row is saved for each given id. Passing null or an empty array
	 * therefore clears every menu grant of the owner.
	 */
	@Transactional
	public void saveMenuPermissions(String ownerId,int ownerType,String[] resourceIds){
		baseDao.execNoResultHql("delete from ResourcePermission where ownerId=? and ownerType=? and resourceType=0 ",new Object[]{ownerId,ownerType});
		// The bulk deletion is logged once, after the delete and before the new rows; each new
		// grant then gets its own log line.
		Staff staff = AuthInfoUtil.getStaff();
		String message = staff.getName()+"("+staff.getId()+")删除了"+this.getOwnerDescription(ownerId, ownerType)+"的所有菜单权限";
		LoggerBox.BUSINESS_LOGGER.record("1", message);
		if(resourceIds!=null && resourceIds.length>0){
			for(String id : resourceIds){
				ResourcePermission permission = new ResourcePermission();
				permission.setOwnerId(ownerId);
				permission.setOwnerType(ownerType);
				permission.setResourceType(0);
				// The id is stored as given, without checking that a Resource exists;
				// logPermissionAdded only writes a line when it finds one.
				permission.setResourceId(id);
				baseDao.save(permission);
				this.logPermissionAdded(ownerId, ownerType, id);
			}
		}
	}
	/**
	 * 保存用户/用户组/部门对资源(路径)的权限
	 * @param id
	 * @param type
	 * @param permissions
	 */
	@Transactional
	public void saveResourcePermissions(String id,int type,String[] permissions){
		// Adds path grants without removing any. For each id, a row is saved only if the resource
		// exists and this owner has no grant on it of the shape the query checks, so for a
		// resource of type 1, repeated ids or repeated calls create no duplicates.
		if(permissions!=null && permissions.length>0){
			for(String permission : permissions){
				Resource resource = baseDao.get(Resource.class, permission);
				if(resource!=null){
					List<ResourcePermission> permissionList = baseDao.findByHql("from ResourcePermission permission where permission.resource.type=1 and permission.resourceType=1 and permission.ownerType=? and permission.ownerId=? and permission.resourceId=?", new Object[]{type,id,permission});
					if(CollectionUtils.isEmpty(permissionList)){
						ResourcePermission rp = new ResourcePermission();
						rp.setOwnerId(id);
						rp.setOwnerType(type);
						rp.setResourceType(1);
						rp.setResourceId(resource.getId());
						baseDao.save(rp);
						this.logPermissionAdded(id, type, resource.getId());
					}
				}
			}
		}
	}

	/**
	 * 把一个权限列表转化为Map集合
	 * 
	 * @param list
	 * @return
	 */
	public Set<Map<String, Object>> toPermissionMaps(
			List<ResourcePermission> list) {
		// Results go into a HashSet, so two permissions that produce equal maps collapse into one
		// entry.
		Set<Map<String, Object>> result = new HashSet<Map<String, Object>>();
		if (!CollectionUtils.isEmpty(list)) {
			for (ResourcePermission rp : list) {
				Map<String, Object> map = toPermissionMap(rp);
				// Here id is the resource id, not the permission id; the owner's id is stored
				// under ownId.
				map.put("id", rp.getResourceId());
				map.put("name",rp.getResource().getName());
				String path = rp.getResource().getPath();
				// Only one leading slash is removed: /a/b becomes a/b, and //a becomes /a. A menu
				// grant may name a menu without a path.
				if(path!=null && path.indexOf('/')==0){
					path=path.substring(1);
				}
				map.put("path",path);
				map.put("requestType",rp.getResource().getRequestType());
				// type carries the grant's resourceType, not the resource's own type.
				map.put("type",rp.getResourceType());
				result.add(map);
			}
		}
		return result;
	}
	/**
	 * 在删除资源时写日志
	 * @param resource
	 */
	@Transactional
	public void logResourceDeleted(Resource resource){
		// Writes one business log entry naming the current staff member and the deleted resource;
		// nothing is logged for a null resource.
		Staff staff = AuthInfoUtil.getStaff();
		if(resource!=null){
			String resourceType = "资源";
			// Type 0 resources are labelled as menus and any other type as resources; the other
			// log helpers use the same rule.
			if(resource.getType()==0){
				resourceType = "菜单";
			}
			String message = new StringBuilder().append(staff.getName()).append("(").append(staff.getId()).append(")")
					.append("删除了").append(resource.getName()).append("(").append(resource.getId()).append(")【")
					.append(resourceType).append("】的所有资源权限记录").toString();
			// Removals are recorded with code 1, while additions in logPermissionAdded use code 0.
			LoggerBox.BUSINESS_LOGGER.record("1", message);
		}
	}
	/**
	 * 在删除权限时写日志
	 * @param ownerId
	 * @param ownerType
	 * @param resourceId
	 */
	@Transactional
	public void logPermissionRemoved(String ownerId,int ownerType,String resourceId){
		Staff staff = AuthInfoUtil.getStaff();
		// The resource is read again by id, so nothing is logged if it no longer resolves.
		Resource resource = baseDao.get(Resource.class, resourceId);
		if(resource!=null){
			String resourceType = "资源";
			if(resource.getType()==0){
				resourceType = "菜单";
			}
			String message = staff.getName()+"("+staff.getId()+")删除了"+this.getOwnerDescription(ownerId, ownerType)+"的"+resource.getName()+"("+resource.getId()+")【"+resourceType+"】权限";
			LoggerBox.BUSINESS_LOGGER.record("1", message);
		}
	}
	/**
	 * 在增加权限时写日志
	 * @param ownerId
	 * @param ownerType
	 * @param resourceId
	 */
	@Transactional
	public void logPermissionAdded(String ownerId,int ownerType,String resourceId){
		Staff staff = AuthInfoUtil.getStaff();
		// Called after each saved grant; the message names the acting staff member, the owner and
		// the resource.
		Resource resource = baseDao.get(Resource.class, resourceId);
		if(resource!=null){
			String resourceType = "资源";
			if(resource.getType()==0){
				resourceType = "菜单";
			}
			String message = staff.getName()+"("+staff.getId()+")新增了"+this.getOwnerDescription(ownerId, ownerType)+"的"+resource.getName()+"("+resource.getId()+")【"+resourceType+"】权限";
			LoggerBox.BUSINESS_LOGGER.record("0", message);
		}
	}
	/**
	 * Builds a bracketed owner label followed by name and id for log text, choosing the entity by
	 * ownerType 0, 1 or 2; any other type gives an empty string.
	 */
	public String getOwnerDescription(String ownerId,int ownerType){
		String description = "";
		switch (ownerType) {
		case 0:
			Staff staff = baseDao.get(Staff.class, ownerId);
			description = "【用户】"+staff.getName()+"("+staff.getId()+")";
			break;
		case 1:
			Role role = baseDao.get(Role.class, ownerId);
			description = "【用户组】"+role.getName()+"("+role.getId()+")";
			break;
		case 2:
			Department department = baseDao.get(Department.class, ownerId);
			description = "【部门】"+department.getName()+"("+department.getId()+")";
			break;
		default:
			break;
		}
		return description;
	}
	/**
	 * 把权限对象转化为Map
	 * 
	 * @param permission
	 * @return
	 */
	protected Map<String, Object> toPermissionMap(
			ResourcePermission permission) {
		Map<String, Object> map = new HashMap<String, Object>();
		// Labels the owner with its name and a type suffix; an unknown ownerType leaves the owner
		// key unset, while ownType and ownId are still filled.
		switch (permission.getOwnerType()) {
		case 0:
			// User
			map.put("owner", staffService.get(permission.getOwnerId())
					.getName()
					+ "(用户)");
			break;
		case 1:
			// Role
			map.put("owner", roleService.get(permission.getOwnerId())
					.getName()
					+ "(用户组)");
			break;
		case 2:
			// Department
			map.put("owner", departmentService
					.get(permission.getOwnerId()).getName()
					+ "(部门)");
			break;
		default:
			break;
		}
		map.put("ownType", permission.getOwnerType());
		map.put("ownId", permission.getOwnerId());
		return map;
	}

}
