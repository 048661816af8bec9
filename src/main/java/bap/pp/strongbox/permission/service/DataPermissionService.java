/*
 * Stores and queries data permissions, where an owner (a staff member, role or department, coded
 * by ownerType 0, 1 and 2 in the queries) is granted targets (roles or departments, tarType 1 or
 * 2) on a named entity. Writes replace an owner's whole grant set for one entity and target type.
 * Reads either filter on exact keys or expand a staff member into its own id, its department plus
 * that department's ancestors, and its roles. getRoleAndDeptIds performs that expansion, and
 * getPermissionNodes, getDeptRange and getRoleRange build on its "roles" and "depts" lists.
 */
package bap.pp.strongbox.permission.service;

import bap.core.service.BaseService;
import bap.core.service.permission.DataPermissionInterface;
import bap.pp.core.department.domain.Department;
import bap.pp.core.department.service.DepartmentService;
import bap.pp.core.role.domain.Role;
import bap.pp.core.role.service.RoleService;
import bap.pp.core.staff.domain.Staff;
import bap.pp.strongbox.permission.domain.DataPermission;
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

/**
 * Every method reads or writes through the baseDao inherited from BaseService, mixing HQL on
 * DataPermission and SQL on sys_data_permission.
 */
@Service
public class DataPermissionService extends BaseService implements DataPermissionInterface {
	
	/**
	 * Injected lazily, so Spring hands in a proxy that resolves the real bean on first use; it
	 * supplies a staff member's role ids.
	 */
	@Autowired
	@Lazy(true)
	private RoleService roleService;
	
	/**
	 * Also lazy; it supplies the ancestor department ids of a staff member's department.
	 */
	@Autowired
	@Lazy(true)
	private DepartmentService departmentService;
	
	/**
	 * The delete and the re-inserts share one transaction, so a failing save also rolls back the
	 * delete. A null or empty tarIds simply clears the owner's grants for that entity and target
	 * type.
	 */
	@Transactional
	public void saveDataPermissions(String ownerId, int ownerType, String[] tarIds, int tarType, String entity) {
		
		// 先删除该拥有者在此实体上的原有权限，再重新保存
		this.baseDao.execNoResultHql("delete from DataPermission where ownerType=? and ownerId=? and entity=? and tarType=?",
				new Object[]{ownerType,ownerId,entity,tarType});
		
		// Each element of tarIds, duplicates included, is saved as its own DataPermission row.
		if (tarIds != null && tarIds.length > 0) {
			for (String id : tarIds) {
				DataPermission permission = new DataPermission();
				permission.setEntity(entity);
				permission.setOwnerId(ownerId);
				permission.setOwnerType(ownerType);
				permission.setTarId(id);
				permission.setTarType(tarType);

				this.baseDao.save(permission);
			}
		}
	}
	
	@Transactional(readOnly = true)
	public List<Map<String, Object>> findTarIdsByOwner(String ownerId, int ownerType, int tarType, String entity) {
		
		return this.baseDao.findBySql2Map(
				true, 
				"select tarid from DataPermission where ownerId=? and ownerType=? and tarType=? and entity=?", 
				new Object[]{ownerId, ownerType, tarType, entity});
	}

	@Transactional(readOnly = true)
	public List<Map<String, Object>> findEntityInfo(String entityPath) {
		
		List<Map<String, Object>> infos = new ArrayList<Map<String, Object>>();
		// A null or empty path skips the query and returns the empty list; note the given value is
		// matched against the name column.
		if(StringUtil.isNotEmpty(entityPath)){
			infos = this.baseDao.findByHql2Map("select name as name,path as path from EntityInfo where name = ?", new Object[]{entityPath});
		}
		return infos;
	}
	
	/**
	 * Gives each entity the owner holds any grant on once, under the key "name".
	 */
	@Transactional(readOnly = true)
	public List<Map<String, Object>> findEntitiesByOwner(String ownerId, int ownerType) {
		
		return this.baseDao.findByHql2Map("select distinct entity as name from DataPermission where ownerId=? and ownerType=?",
				new Object[]{ownerId, ownerType});
	}

	@Transactional(readOnly = true)
	public List<String> findTarIds(String ownerId, int ownerType, String entity, int tarType) {
		
		return this.baseDao.findByHql("select distinct tarId from DataPermission where ownerId=? and ownerType=? and entity=? and tarType=?",
				new Object[]{ownerId, ownerType, entity, tarType});
	}
	
	/**
	 * Counts rows matching all five keys, so any result above zero means that exact grant exists.
	 */
	@Transactional(readOnly = true)
	public int countDataPermission(String ownerId, int ownerType, String entity, int tarType, String tarId) {
		
		return this.baseDao.getCountByHql("select count(*) from DataPermission where ownerId=? and ownerType=? and entity=? and tarType=? and tarId=?",
				new Object[]{ownerId, ownerType, entity, tarType, tarId});
	}
	
	/**
	 * True when at least one row in sys_data_permission names the entity, whoever owns it and
	 * whatever it targets.
	 */
	public boolean isEntitySecurity(String entity){
		int count = this.baseDao.getCountBySql("select count(*) from sys_data_permission where entity =? ",new Object[]{entity});
		if(count > 0){
			return true;
		}
		return false;
	}
	
	/*
	 * === 权限服务的一些实际应用
	 */
	//根据staffId获取对其有授权的实体列表
	public List<Map<String,Object>> getEntitiesByStaffId(String staffId){
		// staffId must name an existing Staff, because its department id is read from the loaded
		// object without a null check.
		List<Map<String, Object>> entities = new ArrayList<Map<String, Object>>();
		Staff staff = this.baseDao.get(Staff.class, staffId);
		List<String> departmentIds = this.departmentService.getParentIds(staff.getDepartmentId());
		// The staff's own department is appended after its ancestors, so the list is never empty
		// and the department in-list always has a placeholder.
		departmentIds.add(staff.getDepartmentId());
		List<String> roleIds = this.roleService.getIdListByStaffId(staff.getId());
		// Parameters must follow placeholder order: staffId, then department ids, then role ids;
		// e.g. department D3 under D1 and D2 with roles R1 and R2 gives [staffId, D1, D2, D3, R1,
		// R2].
		List<Object> params = new ArrayList<Object>();
		params.add(staffId);
		params.addAll(departmentIds);
		// With no roles the role clause is left out, so no empty in-list is built and no role ids
		// are bound.
		if(!CollectionUtils.isEmpty(roleIds)){
			params.addAll(roleIds);
			entities = this.baseDao.findBySql2Map(true,
					"select distinct entity as name from sys_data_permission where (ownerType=0 and ownerId=?) or (ownerType=2 and ownerId in("+CommonUtil.getSqlStr(departmentIds.size())+")) or (ownerType=1 and ownerId in("+CommonUtil.getSqlStr(roleIds.size())+"))",params.toArray());
		}else{
			entities = this.baseDao.findBySql2Map(true,
					"select distinct entity as name from sys_data_permission where (ownerType=0 and ownerId=?) or (ownerType=2 and ownerId in("+CommonUtil.getSqlStr(departmentIds.size())+")) ",params.toArray());
		}
		return entities;
	}
	
	//根据staffId获取对entity有权限的角色和部门的id列表
	/*
	 * type所需要的权限类型(1:只需角色，2：只需部门，12：角色和部门)
	 */
	public Map<String,List<String>> getRoleAndDeptIds(String staffId,String entity,int type){
		// Always returns both "roles" and "depts" keys; a list stays empty when type does not ask
		// for it or nothing matches, so a type other than 1, 2 or 12 yields two empty lists.
		Map<String,List<String>> roleAndDeptIds = new HashMap<String, List<String>>();
		Staff staff = this.baseDao.get(Staff.class, staffId);
		List<String> departmentIds = this.departmentService.getParentIds(staff.getDepartmentId());
		departmentIds.add(staff.getDepartmentId());
		List<String> staffRoleIds = this.roleService.getIdListByStaffId(staff.getId());
		List<Object> params = new ArrayList<Object>();
		// entity is bound first because the SQL tests entity=? before the owner clauses; both
		// queries in a branch reuse the same params array.
		params.add(entity);
		params.add(staffId);
		params.addAll(departmentIds);
		List<String> roleIds = new ArrayList<String>();
		List<String> deptIds = new ArrayList<String>();
		// As in getEntitiesByStaffId, role ids are bound and the role clause included only when
		// the staff has roles.
		if(!CollectionUtils.isEmpty(staffRoleIds)){
			params.addAll(staffRoleIds);
			if(type == 1 || type == 12)
				roleIds.addAll(
						this.baseDao.findBySql("select distinct tarId as tarId from sys_data_permission"
								+ " where "
								+ " entity=? and ("
									+ "(ownerType=0 and ownerId=?)"//包括不属于任何角色权限的个人权限
									+ " or (ownerType=2 and ownerId in("+CommonUtil.getSqlStr(departmentIds.size())+"))"//一般情况只会有本部门和上级部门的权限
									+ " or (ownerType=1 and ownerId in("+CommonUtil.getSqlStr(staffRoleIds.size())+"))" 
								+ ") and tarType=1", params.toArray()));//包括个人、该岗位上的权限
			if(type == 2 || type == 12)
				deptIds.addAll(
						this.baseDao.findBySql("select distinct tarId as tarId from sys_data_permission"
								+ " where "
								+ " entity=? and ("
									+ "(ownerType=0 and ownerId=?)" // 包括不属于任何角色的个人
									+ " or (ownerType=2 and ownerId in("+CommonUtil.getSqlStr(departmentIds.size())+"))"//一般情况只会有本部门和上级部门的权限
									+ " or (ownerType=1 and ownerId in("+CommonUtil.getSqlStr(staffRoleIds.size())+"))"
								+ ") and tarType=2", params.toArray()));
		}else{
			if(type == 1 || type == 12)
				roleIds.addAll(
					this.baseDao.findBySql("select distinct tarId as tarId from sys_data_permission"
							+ " where "
							+ " entity=? and ("
								+ "(ownerType=0 and ownerId=?)"//包括不属于任何角色权限的个人权限
								+ " or (ownerType=2 and ownerId in("+CommonUtil.getSqlStr(departmentIds.size())+"))"//一般情况只会有本部门和上级部门的权限
							+ ") and tarType=1 ", params.toArray()));
			if(type == 2 || type == 12)
				deptIds.addAll(
						this.baseDao.findBySql("select distinct tarId as tarId from sys_data_permission"
								+ " where "
								+ " entity=? and("
									+ "(ownerType=0 and ownerId=?)" // 包括不属于任何角色的个人
									+ " or (ownerType=2 and ownerId in("+CommonUtil.getSqlStr(departmentIds.size())+"))"//一般情况只会有本部门和上级部门的权限
								+ ") and tarType=2 ", params.toArray()));
		}
		roleAndDeptIds.put("roles", roleIds);
		roleAndDeptIds.put("depts", deptIds);
		return roleAndDeptIds;
	}
	
	/*
	nodetype: 1 为角色
			2 为部门
	 */
	public List<Map<String,Object>> getPermissionNodes(String staffId,String entity,int type){
		// Builds flat tree nodes with id, name, nodetype ('1' role, '2' department), an empty pid
		// and an icon path, with role nodes before department nodes.
		List<Map<String,Object>> nodeNameAndId = new ArrayList<Map<String,Object>>();
		List<String> depts = this.getRoleAndDeptIds(staffId, entity,type).get("depts");
		List<String> roles = this.getRoleAndDeptIds(staffId, entity,type).get("roles");
		// Skipped for an empty list so no empty in-list is built, and skipped when type did not
		// request roles.
		if(!CollectionUtils.isEmpty(roles) && (type == 1 || type == 12)){
			nodeNameAndId.addAll(this.baseDao.findBySql2Map(true,
				"select id as id,name as name,'1' as nodetype,'' as pid,'base/plugins/zTree_v3/metroStyle/img/group.png' as icon from sys_role where id in("+CommonUtil.getSqlStr(roles.size())+")", roles.toArray()));
		}
		if(!CollectionUtils.isEmpty(depts) && (type == 2 || type == 12)){
			nodeNameAndId.addAll(this.baseDao.findBySql2Map(true,
				"select id as id,name as name,'2' as nodetype,'' as pid,'base/plugins/zTree_v3/metroStyle/img/division.png' as icon from sys_department where id in("+CommonUtil.getSqlStr(depts.size())+")", depts.toArray()));
		}
		return nodeNameAndId;
	}
	
	/*
	 * 获取可见部门的id列表
	 */
	public Set<String> getDeptRange(String staffId,String entity){
		// Type 2 asks getRoleAndDeptIds for department targets only.
		List<String> depts = this.getRoleAndDeptIds(staffId, entity, 2).get("depts");
		Set<String> departments = new HashSet<String>();
		if(!CollectionUtils.isEmpty(depts)){
			for(String deptId : depts){
				departments.add(deptId);
				// Adds departments whose parentIds holds deptId followed or preceded by a comma;
				// e.g. for D2 a row with parentIds "D1,D2" matches "%,D2%". The set drops ids
				// reached from more than one granted department.
				departments.addAll(this.baseDao.findBySql(
						"select id from sys_department where parentIds like ? or parentIds like ?", 
						new Object[]{"%"+deptId+",%", "%,"+deptId+"%"}));
			}
		}
		return departments;
	}
	
	/*
	 * 获取可见角色的id列表
	 */
	public List<String> getRoleRange(String staffId,String entity){
		// Type 1 asks for role targets only; the list is returned as is, possibly empty but not
		// null.
		List<String> roles = this.getRoleAndDeptIds(staffId, entity, 1).get("roles");
		return roles;
	}
	
	
	/*
	 * 获取权限树
	 */
	public List<Map<String,Object>> getPermissionTree(String staffId,String entity,int tarType,String tarId){
		// Finds which owners tied to this staff member hold the single grant (entity, tarType,
		// tarId): the staff itself, its roles and its department chain. Each of them becomes a
		// root node.
		Staff staff = this.baseDao.get(Staff.class, staffId);
		List<Object> params = new ArrayList<Object>();
		// The first three values fill the shared tarType, tarId and entity placeholders; staffId
		// goes last so it can be removed afterwards.
		params.add(tarType);
		params.add(tarId);
		params.add(entity);
		params.add(staffId);
		List<String> staffDataPermissionIds = this.baseDao.findByHql(
				"select distinct ownerId as ownerId from DataPermission where ownerType=0"
					+ " and tarType=? and tarId=? and entity=?"
					+ " and ownerId=?", params.toArray());
		// Drops staffId, leaving [tarType, tarId, entity] as the prefix copied into the role and
		// department parameter lists.
		params.remove(params.size()-1);
		List<String> staffRoleIds = this.roleService.getIdListByStaffId(staff.getId());
		List<String> roleDataPermissionIds = new ArrayList<String>();
		if(!CollectionUtils.isEmpty(staffRoleIds)){
			List<Object> roleParams = new ArrayList<Object>();
			roleParams.addAll(params);
			roleParams.addAll(staffRoleIds);
			roleDataPermissionIds = this.baseDao.findByHql(
					"select distinct ownerId as ownerId from DataPermission where ownerType=1"
						+ " and tarType=? and tarId=? and entity=?"
						+ " and ownerId in ("+CommonUtil.getSqlStr(staffRoleIds.size())+")",roleParams.toArray());
		}
		List<String> departmentIds = this.departmentService.getParentIds(staff.getDepartmentId());
		departmentIds.add(staff.getDepartmentId());
		List<String> deptDataPermissionIds = new ArrayList<String>();
		// departmentIds always holds at least the staff's own department here, so this branch
		// always runs.
		if(!CollectionUtils.isEmpty(departmentIds)){
			List<Object> deptParams = new ArrayList<Object>();
			deptParams.addAll(params);
			deptParams.addAll(departmentIds);
			deptDataPermissionIds = this.baseDao.findByHql(
					"select distinct ownerId as ownerId from DataPermission where ownerType=2"
						+ " and tarType=? and tarId=? and entity=?"
						+ " and ownerId in ("+CommonUtil.getSqlStr(departmentIds.size())+")", deptParams.toArray());
		}
		// Every node has a null pid, so all are roots. The staff node appears at most once because
		// its query filters on the staff's own id. Role and department nodes load each entity by
		// id to read its name and icon.
		List<Map<String,Object>> rootNodes = new ArrayList<Map<String,Object>>();
		if(!CollectionUtils.isEmpty(staffDataPermissionIds)){
			Map<String,Object> staffNode = new HashMap<String, Object>();
			staffNode.put("id", staffId);
			staffNode.put("name", staff.getName());
			staffNode.put("pid", null);
			staffNode.put("icon", staff.getIcon());
			rootNodes.add(staffNode);
		}
		if(!CollectionUtils.isEmpty(roleDataPermissionIds)){
			for(String roleId : roleDataPermissionIds){
				Map<String,Object> roleNode = new HashMap<String, Object>();
				Role role = this.baseDao.get(Role.class, roleId);
				roleNode.put("id", roleId);
				roleNode.put("name", role.getName());
				roleNode.put("pid", null);
				roleNode.put("icon", role.nodeIcon());
				rootNodes.add(roleNode);
			}
		}
		if(!CollectionUtils.isEmpty(deptDataPermissionIds)){
			for(String departmentId : deptDataPermissionIds){
				Map<String,Object> deptNode = new HashMap<String, Object>();
				Department department = this.baseDao.get(Department.class, departmentId);
				deptNode.put("id", departmentId);
				deptNode.put("name", department.getName());
				deptNode.put("pid", null);
				deptNode.put("icon", department.nodeIcon());
				rootNodes.add(deptNode);
			}
		}
		// Nodes come out as the staff node, then role nodes, then department nodes.
		return rootNodes;
	}

}
