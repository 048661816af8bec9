/*
 * Provides the service layer for roles, which belong to departments, and reads and writes them
 * through the inherited baseDao with HQL. Paged queries cover a department and every department
 * below it by matching its id inside the stored parentIds path. Create, edit and logical delete
 * keep three related records in step: the RoleAppend record, the StaffRoleRelation rows managed by
 * staffRoleService, and the childRoleNum counter in DepartmentState. The service also exports
 * roles to an Excel workbook and builds JSON node lists for a department/role tree, both lazily
 * per level and as a name search.
 */
package bap.pp.core.role.service;

import bap.core.config.util.spring.SpringContextHolder;
import bap.core.config.util.web.CurrentInfo;
import bap.core.ct.CTProcesser;
import bap.core.ct.ExcelOperator;
import bap.core.ct.WhereStatementWrapper;
import bap.core.dao.cache.CacheContract;
import bap.core.formbean.Page;
import bap.core.logger.LoggerBox;
import bap.core.service.BaseService;
import bap.pp.common.service.IService;
import bap.pp.core.config.item.domain.ConfigItem;
import bap.pp.core.department.domain.Department;
import bap.pp.core.department.service.DepartmentService;
import bap.pp.core.role.domain.Role;
import bap.pp.core.staff.domain.Staff;
import bap.pp.strongbox.permission.service.DepartmentPermissionService;
import bap.pp.util.AuthInfoUtil;
import bap.pp.util.CommonUtil;
import bap.pp.util.DomainUtil;
import bap.pp.util.ztreehelp.ZTreeMapHelper;
import bap.util.DateUtil;
import bap.util.StringUtil;

import com.dvp.system.role.domain.RoleAppend;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.hibernate.exception.ConstraintViolationException;
import org.json.JSONArray;
import org.json.JSONException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class RoleService extends BaseService implements IService<Role> {

	 /**
     * 默认的查询条件： 未删除
     */
	private String initialWhereStr="deleted=0  ";
	/**
     * 默认的排序条件
     */
    private String initialOrderStr ="";
    
	@Resource
	public DepartmentService departmentService;
	
	@Autowired
	public DepartmentPermissionService accessDeptService;
	
	/**
	 * 树形节点信息帮助类
	 */
	@Resource
	public ZTreeMapHelper<Department> ztreeDeptHelp;
	/**
	 * 树形节点信息帮助类
	 */
	@Resource
	public ZTreeMapHelper<Role> ztreeRoleHelp;
	
	/**
	 * 树形节点信息帮助类
	 */
	@Resource
	public ZTreeMapHelper<Staff> ztreeStaffHelp;
	
	/**
	 * 分页查询 传一个部门ID
	 * @param page
	 * @param deptID
	 * @return
	 */
	@Transactional(readOnly = true)
	public Page get(Page page, String deptID) {
		// 获取总数目
		page.total = getCount(page.searchCondition, deptID);
		// The list query runs only when the count is positive, so with zero matches page.data
		// keeps whatever the caller set.
		if (page.total > 0) {
			// 改写排序字句
			page.orderCondition = CTProcesser.rewriteOrderStr(
					page.orderCondition, initialOrderStr);
			// 获取列表
			page.data = getList(page.searchCondition, page.orderCondition,
					page.page, page.pageSize,deptID);
		}
		return page;
	}
	
	
	/**
	 * 查询获取总数目
	 * @param whereStr where字句
	 * @return
	 */
	public int getCount(String whereStr,String deptID) {
		// The five alternatives select roles in deptID's subtree; with deptID "D5" the patterns
		// "%,D5,%", "D5,%", "%,D5" and "D5" match parentIds such as "D1,D5,D9", "D5,D9", "D1,D5"
		// and "D5", and departmentId=? matches roles placed directly in D5.
		String initParamStr ="(dept.parentIds like ? or dept.parentIds like ?" +
				"or dept.parentIds like ? or dept.parentIds=? or departmentId=?) and deleted=?";
		// Parameter order must match the placeholders in initParamStr; the trailing 0 binds
		// deleted=?.
		List<Object> initParams =new ArrayList();
		initParams.add("%,"+deptID+",%");initParams.add(deptID+",%");initParams.add("%,"+deptID);
		initParams.add(deptID);initParams.add(deptID);initParams.add(0);
		// convertSql returns a two-element list, the where clause at index 0 and the parameter
		// list at index 1, which the next line casts to Object[].
		List<?> convertedSql = CommonUtil.convertSql(whereStr,initParamStr,initParams); 
		return baseDao.getCountByHql("select count(*) from Role "+convertedSql.get(0),(Object[])convertedSql.get(1));
	}
	
	/**
	 * 组合排序和查询获取列表
	 * @param whereStr where字句
	 * @param orderStr 排序字句
	 * @param start 起始行
	 * @param pageSize 页面大小
	 * @param deptID 该部门及其下属部门下的角色
	 * @return
	 */
	public List<Role> getList(String whereStr , String orderStr , int start , int pageSize,String deptID) {
		// Same subtree condition and parameters as getCount, so the page data agrees with the
		// total computed there.
		String initParamStr ="(dept.parentIds like ? or dept.parentIds like ?" +
				"or dept.parentIds like ? or dept.parentIds=? or departmentId=?) and deleted=?";
		List<Object> initParams =new ArrayList();
		initParams.add("%,"+deptID+",%");initParams.add(deptID+",%");initParams.add("%,"+deptID);
		initParams.add(deptID);initParams.add(deptID);initParams.add(0);
		List<?> convertedSql = CommonUtil.convertSql(whereStr,initParamStr,initParams);
		// orderStr is concatenated directly after the where clause, so it must be empty or start
		// with its own separator.
		return baseDao.pageByHql("from Role  "+convertedSql.get(0) + orderStr,start,pageSize,(Object[])convertedSql.get(1));
	}
	
	/**
	 * 分页查询
	 */
	@Transactional(readOnly = true)
	@Override
	public String get2JSON(Page page, String deptID) throws JSONException {
		return get(page, deptID).toJSONString();
	}
	
	@Transactional(readOnly=true)
    public Role get(String id) {
		return baseDao.get(Role.class, id);
	}
	
	/**
	 * 根据用户id 获取拥有的角色列表  注意：排序为角色的排序码升序序列
	 * @param staffID
	 * @return
	 */
	public List<String> getIdListByStaffId(String staffID){
		// An empty or null staff id gives null rather than an empty list, so callers must
		// null-check.
		if(StringUtil.isNotEmpty(staffID)){
			return baseDao.findByHql(
					"select r.role.id from StaffRoleRelation as r where  r.role.deleted=0 and r.staff.id=? order by r.role.orderCode asc "
					,new Object [] {staffID});
		}
		return null;
	}
	
	/**
	 * 根据角色id 获取该角色下的用户列表
	 * @param roleID
	 * @return
	 */
	public List<Staff> getStaffList(String roleID){
		// Only a null roleID returns null; an empty string still runs the query.
		if(roleID!=null){
			return baseDao.findByHql(
					"select r.staff from StaffRoleRelation as r where  r.staff.deleted=0 and r.role.id=? order by r.staff.orderCode asc "
					,new Object [] {roleID});
		}
		return null;
	}
	
	/**
	 * 根据角色id 获取该角色下的用户ID列表
	 * @param roleID
	 * @return
	 */
	public List<String>  getStaffIdList(String roleID){
		if(roleID!=null){
			return baseDao.findByHql(
					"select r.staffId from StaffRoleRelation as r where r.staff.deleted=0 and r.role.id=? order by r.staff.orderCode asc "
					,new Object [] {roleID});
		}
		return null;
	}
	
	/**
	 * 根据用户id 获取拥有的角色列表  注意：排序为角色的排序码升序序列
	 * @param staffID
	 * @return
	 */
	public List<Role> getListByStaff(String staffID){
		// Result order follows the role orderCode ascending; a null staffID returns null.
		if(staffID!=null){
			return baseDao.findByHql(
					"select r.role from StaffRoleRelation as r where  r.role.deleted=0 and r.staff.id=? order by r.role.orderCode asc "
					,new Object [] {staffID});
		}
		return null;
	}

	/**
	 * 根据角色ID查找角色信息
	 */
	@Transactional(readOnly=true)
    public String get2JSON(String id) {
		return get(id).toJSONString();
	}
	
	
	/**
	 * 编辑角色信息
	 * @param role 角色信息
	 */
	@Transactional
	public Role put(Role role,String[] userIds) {
		// Loads the persistent role and copies the submitted fields onto it, so the entity written
		// is the managed one, not the form object.
		Role dbrole = get(role.getId());
		DomainUtil.setFormObjToEntityObj(role,dbrole );
		dbrole.setUpdateTime(DateUtil.format());
		baseDao.update(dbrole);
		RoleAppend ap=role.getAppend();
		// The append record is keyed by the role id, so it is stamped before the update.
		ap.setRoleId(role.getId());
		baseDao.update(ap);
		// Called on every edit, so the passed userIds defines the role's staff relations after the
		// save.
		staffRoleService.saveRoleStaff(dbrole.getId(), userIds);
		return  dbrole;
	}
	/**
     * 编辑对象信息并返回json格式的字符表示
     * 
     * @param role 被编辑的对象
     */
	@Transactional
    public String put2JSON(Role role,String[] userIds) {
		return put(role,userIds).toJSONString();
	}
	
	@Autowired
	public StaffRoleService staffRoleService;
	
	/**
	 * 插入角色信息
	 * @param role
	 * @return
	 */
	@Transactional
	public Role post(Role role,String[] userIds) {
		// MAX over an empty Role table yields null, which the branch below turns into order code
		// 1; otherwise the new role gets max plus one, so 7 becomes 8.
		Integer code=getMaxorderCode();
		String date=DateUtil.format();
		Role dbrole =role;
		dbrole.setInsertTime(date);
		dbrole.setUpdateTime(date);
		if(code==null){
			dbrole.setOrderCode(1);
		}else{
			dbrole.setOrderCode(code+1);
		}
		baseDao.save(dbrole);
		// Keeps the department's child role counter in step with the insert; delete decrements the
		// same column.
		baseDao.execNoResultHql("update DepartmentState set childRoleNum=childRoleNum+1 where departmentId=?",new Object [] {dbrole.getDepartmentId()});
		//插入一条新的附加信息记录
		RoleAppend ap=role.getAppend();
		// Every role ends up with a RoleAppend row: the submitted one if present, otherwise a new
		// empty one bound to the generated id.
		if(ap!=null){
			ap.setRoleId(role.getId());
			baseDao.save(ap);
		}else{
			RoleAppend ra=new RoleAppend();
			ra.setRoleId(role.getId());
			baseDao.save(ra);
		}
		// Staff links are written only when ids are supplied, unlike put, which always hands them
		// to saveRoleStaff.
		if(userIds!=null&&userIds.length>0){
				//批量插入用户角色记录
				staffRoleService.saveRoleStaff(dbrole.getId(), userIds);
		}
		return role;
	}
	
	/**获取角色的最大排序码
	 * @return
	 */
	public Integer getMaxorderCode() {  
		return (Integer) baseDao.getUniqueResultByHql("SELECT MAX(orderCode) FROM Role",new Object[0]);
	}
	/**
	 * 插入新纪录并返回结果
	 */
	@Transactional
    public String post2JSON(Role obj,String[] userIds) {
		return post(obj,userIds).toJSONString();
	}
	
	/**
	 * 批量逻辑删除角色
	 * @param ids
	 * @return
	 */
	@Transactional
	public boolean delete(String[] ids){
		//执行逻辑删除操作  同时记录操作日志
		RoleService s = SpringContextHolder.getBean("roleService");
		// The current staff is needed only for the business log line written per deleted role.
		Staff staff = AuthInfoUtil.getStaff();
		for(String id : ids){
			Role obj =s.get(id);
			//查询当前角色关联的用户数目
			if(baseDao.getCountByHql("select count(*) from StaffRoleRelation where roleId=?",new Object[]{id})!= 0){
				throw new ConstraintViolationException("当前删除存在级联关系，禁止删除",new SQLException(),"与用户表staff和用户用户组关系表StaffRoleRelation存在关联关系");
			}
			// Deletion is logical: the row stays with deleted=1, which the listing queries filter
			// out.
			baseDao.execNoResultHql("update Role set deleted=1 where id=?",new Object[]{id});
			//角色被删除，其所在部门的角色数目也要相应的减少
			baseDao.execNoResultHql("update DepartmentState set childRoleNum=childRoleNum-1 where departmentId=?",new Object [] {obj.getDepartmentId()});
			//删除该角色的所有权限
			baseDao.execNoResultHql("delete from ResourcePermission where ownerType=? and ownerId=?",new Object[]{1,id});
			LoggerBox.BUSINESS_LOGGER.record("3" , staff.getName() + "(" + staff.getId() + ")" + "删除了" + Role.class + "(" + id + ")");
		}
		// Clamps any counter driven below zero by the decrements above back to 0.
		baseDao.execNoResultHql("update DepartmentState set childRoleNum=0 where childRoleNum<0",new Object [] {});
		return true;
	}
	
	/**
	 * 批量导出
	 * @param page
	 * @return
	 */
	@Transactional(readOnly = true)
	public HSSFWorkbook exportExcel(Page page){
		//获取当前用户的权限部门
		String deptID = accessDeptService.getAccessDeptIdByStaffId(AuthInfoUtil.getStaffID());
		
		// Wrapping parentIds in commas lets a single pattern ",D5," match the id at the start,
		// middle or end of the path, unlike the four patterns used in getCount.
		WhereStatementWrapper whereStatementWrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition,"deleted=0 and (departmentId = ? or concat(',', dept.parentIds, ',') like ?)", new Object[]{deptID,"%," + deptID + ",%"});
		page.searchCondition = whereStatementWrapper.getStatement();
		Object[] params = whereStatementWrapper.getParams();
		page.orderCondition = CTProcesser.rewriteOrderStr(page.orderCondition,initialOrderStr);
		
		//获取前台页面传入的id
		HttpServletRequest httpServletRequest = CurrentInfo.getRequest();
		String[] ids = httpServletRequest.getParameterValues("ck_ids");
		StringBuilder hql = new StringBuilder("from Role");
		// When checkbox ids are posted, the page search condition is ignored and only the selected
		// rows inside the user's accessible subtree are exported.
		if(ids != null && ids.length >0){
			hql.append(" where deleted=0 and (departmentId = ? or concat(',', dept.parentIds, ',') like ?) and id in (");
			List<Object> ckParams = new ArrayList<Object>(Arrays.asList(deptID, "%," + deptID + ",%"));
			ckParams.addAll(Arrays.asList(ids));
			// Appends one placeholder per id and on the last one drops the trailing comma, so two
			// ids give "id in (?,?) ".
			for(int i=0,len=ids.length;i<len;i++){
				hql.append("?,");
				if(i==len-1){
					hql.deleteCharAt(hql.length()-1).append(") ");
				}
			}
			// Parameter order is deptID, the path pattern, then the ids, matching the placeholders
			// appended above.
			params = ckParams.toArray();
		}else{
			hql.append(page.searchCondition);
		}
		List<Role> roleList = baseDao.findByHql(hql.append(page.orderCondition).toString(), params);
		Map<String, String> map = new LinkedHashMap<String, String>();
		// Keys are the column header strings passed unchanged to ExcelOperator; values are the
		// Role property paths read for each column.
		map.put("名称;;1", "name");
		map.put("别名;;1", "securityRoleName");
		map.put("所属部门;;1", "dept.name");
		
		return ExcelOperator.createExcel(roleList, map);
	}
	
	/**
	 * 延时加载树
	 * @param contextPath 应用上下文路径
	 * @param parentId 父部门ID
	 * @param staff 当前用户
	 * @param level 加载部门节点的最大层级
	 * @return
	 */
	public String lazyTree(String contextPath,String parentId,Staff staff,String level){
		// The login name "administrator" starts the tree at the root department; other users start
		// at the department returned for them by accessDeptService.
		boolean isAdmin = "administrator".equals(staff.getLoginName());
		List<Department> deptList = new ArrayList<Department>();
		RoleService rs = SpringContextHolder.getBean("roleService");
		//如果树控件中的节点为null则查询出所有的一级部门
		if(parentId == null){
			if(isAdmin){
				Department rd = departmentService.getRoot();
				deptList.add(rd);
			}else{
				deptList.add(accessDeptService.getAccessDeptByStaffId(staff.getId()));
			}
		}else{
			//根据左树部门ID查询出子部门列表
			for(Department department : departmentService.getChild(parentId)){
				deptList.add(department);
			}
		}
		List<Map<String, Object>> treeNodes = new ArrayList<Map<String,Object>>();
		List<Map<String, Object>> roleTreeNodes = new ArrayList<Map<String,Object>>();
		String roleAhead =ConfigItem.DeptRoleOrder.getVal();	//系统配置的角色 前后顺
		// Roles are listed only when expanding a department; the first call with a null parentId
		// returns departments alone.
		if(parentId != null){
			List<Role> roles = rs.getRolesByDeptId(parentId);
			if(roles !=null && roles.size()>0){
				for(Role r:roles){
					if(r.getDeleted()==0){
						String id=r.getId();
						roleTreeNodes.add(ztreeRoleHelp.parseObjToMap(r, contextPath));
						// Writes back the id read before the map conversion, so the Role object
						// keeps that id.
						r.setId(id);
					}
				}
			}
		}
		// The configured value places role nodes before departments for "1" and after them for
		// null, blank or "0"; any other value leaves roles out of the result.
		if(roleAhead!= null && roleAhead.toString().equals("1")){
			treeNodes.addAll(roleTreeNodes);
		}
		for(Department d : deptList){
			// The flags set below are set on this copy, not on the department object returned by
			// the lookup.
			Department dd = new Department();
			DomainUtil.setFormObjToEntityObj(d, dd);
			String lv = dd.getLevelNum();
			String deptId = dd.getId();
			//根据当前部门ID，查找所有的子部门数量和所有的子角色数量
			departmentService.getAllChild(deptId);
			List<Role> roles = getRolesByDeptId(deptId);
			dd.setIsParent(false);
			// A department is expandable if its state reports child departments or it holds
			// undeleted roles.
			if(dd.getState().getChildDeptNum()>0||(roles!=null&&roles.size()>0)){
				dd.setIsParent(true);
			}
			//配置根据标识值（部门的层级）加载子节点部门
			//如果正在加载子部门
			if(!StringUtil.isEmpty(level)&&(dd.getParentId()!=null)){
				// Both values must parse as integers. With level "2", a department at level 2 is
				// added as a leaf, one at level 3 is skipped, and top-level nodes with no parent
				// are always added.
				if(Integer.parseInt(lv)<=Integer.parseInt(level)){
					if(Integer.parseInt(lv)==Integer.parseInt(level)){
						dd.setIsParent(false);
					}
					treeNodes.add(ztreeDeptHelp.parseObjToMap(dd, null));
				}
			}else{
				treeNodes.add(ztreeDeptHelp.parseObjToMap(dd, null));
			}
		}
		
		if(roleAhead == null || roleAhead.toString().trim().equals("") || roleAhead.toString().equals("0")){
			treeNodes.addAll(roleTreeNodes);
		}
		return new JSONArray(treeNodes).toString();
	}
		
	
	/**
	 * 查询权限树
	 * @param contextPath  应用上下文路径
	 * @param dept  根部门
	 * @param roleName  角色查询关键字
	 * @return
	 */
	public String searchTree(String contextPath,Department dept,String roleName){
		Set<Department> depts = new LinkedHashSet<Department>(); // 角色所在部门及其上级部门节点对象
		String roleAhead =ConfigItem.DeptRoleOrder.getVal();	//系统配置的角色 前后顺
		List<Map<String, Object>> treeNodes = new ArrayList<Map<String,Object>>();
		List<Map<String, Object>> roleTreeNodes = new ArrayList<Map<String,Object>>();
		//根据角色名称模糊查询出所有的角色
		List<Role> roles = searchRoles("%"+roleName+"%");
		if(roles != null && roles.size()>0){
			for(Role r:roles){
				Department dd =baseDao.get(Department.class,r.getDepartmentId());
				//拼接其所有父部门ID及本部门ID
				String deptIds = dd.getParentIds()+","+r.getDepartmentId();
				//如果查询结果在左树中存在就转成树节点
				if((","+deptIds+",").indexOf(","+dept.getId()+",")>=0){
					roleTreeNodes.add(ztreeRoleHelp.parseObjToMap(r, contextPath));
					// The linked set collects the role's department and its ancestors up to the
					// root, once each, in insertion order.
					departmentService.addDeptsNodes(depts,r.getDepartmentId(), dept.getId()); // 加入角色所在部门及其上级部门节点对象
				}
			}
		}
		if(roleAhead!= null && roleAhead.toString().equals("1")){
			treeNodes.addAll(roleTreeNodes);
		}
		for(Department d : depts){
			DepartmentService _ds = SpringContextHolder.getBean("departmentService");
			//确定任一符合条件的部门为父节点将其打开
			if(_ds.getChild(d.getId()).size()+getRolesByDeptId(d.getId()).size()>0){
				d.setIsParent(true);
				d.setOpen(true);
			}else{
				d.setIsParent(false);
			}
			treeNodes.add(ztreeDeptHelp.parseObjToMap(d, contextPath));
		}
		if(roleAhead == null || roleAhead.toString().trim().equals("") || roleAhead.toString().equals("0")){
			treeNodes.addAll(roleTreeNodes);
		}
		return new JSONArray(treeNodes).toString();
	}
	
	/**
	 * 根据字段搜索角色
	 * @param name 角色名关键字
	 * @return
	 */
	public List<Role> searchRoles(String name) {
		return baseDao.findByHql(CacheContract.CACHEABLE,
				"from Role as r where r.deleted = 0 and r.name like ?",
				new Object[] { name });
	}
	
	/**
	 * 根据部门ID查询当前部门下的所有未被删除角色
	 * @param deptId   部门ID
	 * @return
	 */
	public List<Role> getRolesByDeptId(String deptId) {
		// Results are ordered by the department's orderCode, then the role's orderCode, then
		// insert time, and the query is flagged cacheable.
		return baseDao.findByHql(
				CacheContract.CACHEABLE,
				"from Role as r where r.deleted = 0 and r.departmentId=? order by dept.orderCode asc,orderCode asc,insertTime ",
				new Object[] { deptId });
	}


	@Override
	public String get2JSON(Page page) {
		return null;
	}


}
