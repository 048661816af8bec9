/*
 * Manages staff records inside a department tree. It covers paged and counted queries for a
 * department and everything below it, create, update, logical delete, reordering, password
 * changes, zTree JSON for lazy and search trees, and Excel export. A department's scope is matched
 * against the comma-separated parentIds path of each staff member's department, and the
 * administrator login is left out of most listings. Writes keep side tables in step: post inserts
 * a DeptPermission row and a StaffAppend row and raises DepartmentState.childStaffNum, while
 * delete flags rows, lowers that count and expires the user's sessions through
 * StaffSessionRegistry.
 */
package bap.pp.core.staff.service;

import bap.core.config.util.spring.SpringContextHolder;
import bap.core.config.util.web.CurrentInfo;
import bap.core.ct.CTProcesser;
import bap.core.ct.ExcelOperator;
import bap.core.ct.WhereStatementWrapper;
import bap.core.formbean.Page;
import bap.core.logger.LoggerBox;
import bap.plugins.upload.domain.Attachment;
import bap.plugins.upload.service.AttachRowService;
import bap.pp.common.service.IService;
import bap.pp.common.service.IServiceImpl;
import bap.pp.core.config.item.domain.ConfigItem;
import bap.pp.core.department.domain.Department;
import bap.pp.core.department.service.DepartmentService;
import bap.pp.core.duty.domain.Duty;
import bap.pp.core.staff.domain.Staff;
import bap.pp.dict.domain.Sex;
import bap.pp.strongbox.permission.domain.DeptPermission;
import bap.pp.strongbox.permission.service.DepartmentPermissionService;
import bap.pp.strongbox.security.config.CustomerSecurityUser;
import bap.pp.strongbox.security.config.StaffSessionRegistry;
import bap.pp.util.AuthInfoUtil;
import bap.pp.util.CommonUtil;
import bap.pp.util.DomainUtil;
import bap.pp.util.ztreehelp.ZTreeMapHelper;
import bap.util.DateUtil;
import bap.util.StringUtil;
import bap.util.security.ISecurity;

import com.dvp.system.staff.domain.StaffAppend;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.web.util.HtmlUtils;

public class StaffService extends IServiceImpl<Staff> implements IService<Staff> {
	@Resource
	public ZTreeMapHelper<Department> ztreeDeptHelp;
	@Resource
	public ZTreeMapHelper<Staff> ztreeStaffHelp;
	@Resource
	public DepartmentPermissionService accessDeptService;
	@Resource
	public DepartmentService departmentService;
	@Autowired
	public AttachRowService attachRowService;
	
	private String initialWhereStr=" deleted!=1  ";
	/**
	 * Default order handed to CTProcesser.rewriteOrderStr by get and exportExcel; being empty, it
	 * adds no ordering of its own.
	 */
	private String initialOrderStr="";
	
	/**
	 * 分页查询某部门（包括子部门）下的员工
	 * @param page
	 * @param deptId
	 * @return
	 */
	@Transactional(readOnly = true)
	public Page get(Page page, String deptId) {
		// 得到某个部门（包括子部门）下的员工
		page.total = getCount(page.searchCondition, deptId);
		// The count runs first, and the list query is skipped when it is zero, so page.data keeps
		// whatever the incoming page held.
		if(page.total > 0) {
			page.orderCondition = CTProcesser.rewriteOrderStr(page.orderCondition, initialOrderStr);
			// getList applies its own default order (department orderCode, staff orderCode, id) on
			// top of the rewritten condition.
			page.data = getList(page.searchCondition, page.orderCondition, page.page, page.pageSize, deptId);
		}
		return page;
	}

	/**
	 * 获取得某个部门（包括子部门）下的员工
	 * @param searchCondition
	 * @param orderCondition
	 * @param page
	 * @param pageSize
	 * @param deptId
	 * @return
	 */
	public List<Staff> getList(String searchCondition, String orderCondition, int page, int pageSize, String deptId) {
		// A search on role name (a searchPro containing r.name) needs the joins to
		// StaffRoleRelation and Role added below; otherwise only Staff is queried.
		boolean isRole = checkRoleName(searchCondition);
		String hqlTmp = "select s from Staff s ";
		//取得除管理员外未删除的用户
		String where = "(s.dept.parentIds like ? or s.dept.parentIds like ? or s.dept.parentIds like ? or s.dept.parentIds=? or s.departmentId=?) and s.deleted !=? and s.loginName <> ?";
		//如果是搜索角色 返回角色名称为搜索条件的用户
		if(isRole){
			// The joins are written as a cross join plus the id equalities appended to where, so a
			// staff holding several roles that match the condition yields one row per matching
			// role.
			hqlTmp = "select s from Staff s ,StaffRoleRelation sr,Role r ";
			where += " and s.id=sr.staffId and sr.roleId=r.id ";
		}
		// Values bind positionally to the ? marks in where, so their order must match it. The four
		// parentIds values match deptId in the middle, at the start or at the end of the path, or
		// as the whole path. Example: deptId d2 and parentIds "d1,d2,d5" match "%,d2,%". They are
		// followed by the department's own id, the deleted flag 1 that is excluded, and the
		// administrator login.
		List<Object> orders = new ArrayList<Object>();
		orders.add("%," + deptId + ",%");
		orders.add(deptId + ",%");
		orders.add("%," + deptId);
		orders.add(deptId);
		orders.add(deptId);
		orders.add(1);
		orders.add("administrator");
		// As used here, element 0 is the HQL fragment that follows the from clause and element 1
		// is the Object[] of parameters, with the search condition merged in.
		List listTmp = CommonUtil.convertSql(searchCondition, where, orders);
		hqlTmp = hqlTmp + listTmp.get(0);
		
		// rewriteOrderStr takes the caller's orderCondition and the default staff ordering as its
		// fallback.
		return baseDao.pageByHql(hqlTmp + 
					CTProcesser.rewriteOrderStr(orderCondition," s.dept.orderCode asc, s.orderCode asc, s.id asc"), 
					page, pageSize, (Object[])listTmp.get(1));
	}
	

	
	/**
	 * @param searchCondition
	 * @param deptId
	 * @return
	 */
	public int getCount(String searchCondition, String deptId) {
		// Must build the same where clause and parameter list as getList, or page.total will
		// disagree with the rows returned.
		boolean isRole = checkRoleName(searchCondition);
		String hqlTmp = "select count(*) from Staff s ";
		//取得除管理员外未删除的用户
		String where = "(s.dept.parentIds like ? or s.dept.parentIds like ? or s.dept.parentIds like ? or s.dept.parentIds=? or s.departmentId=?) and s.deleted !=? and s.loginName <> ?";
		//如果是搜索角色 返回角色名称为搜索条件的用户
		if(isRole){
			hqlTmp = "select count(*) from Staff s ,StaffRoleRelation sr,Role r ";
			where += " and s.id=sr.staffId and sr.roleId=r.id ";
		}
		List<Object> orders = new ArrayList<Object>();
		orders.add("%," + deptId + ",%");
		orders.add(deptId + ",%");
		orders.add("%," + deptId);
		orders.add(deptId);
		orders.add(deptId);
		orders.add(1);
		orders.add("administrator");
		List listTmp = CommonUtil.convertSql(searchCondition, where, orders);
		hqlTmp += listTmp.get(0);
		return baseDao.getCountByHql(hqlTmp, (Object[])listTmp.get(1));
	}

	
	@Override
	@Transactional(readOnly = true)
	public String get2JSON(Page page, String deptId) throws JSONException {
		// Runs the paged query above and serializes the whole Page.
		return get(page, deptId).toJSONString();
	}

	/**
	 * 根据编号取得对象
	 */
	@Override
	@Transactional(readOnly = true)
	public Staff get(String id) {
		return baseDao.get(Staff.class, id);
	}
	
	/**取得用户*/
	public Staff get(String username, String pwd) {
		// 密码加密
		ISecurity security = SpringContextHolder.getBean("security");
		// The given password is encrypted before the query, so the comparison is between encrypted
		// values.
		pwd = security.encryption(pwd);
		
		
		// The username may be a login name, a mobile number or an email. Only undeleted rows
		// count, and when several match the first returned is used; null means no match.
		List<Staff> list=baseDao.findByHql("from Staff as s where (s.loginName=? or s.mobile=? or s.email=?) and s.password=? and deleted = 0 ", 
				new Object[]{username, username, username, pwd});
		if(list != null && list.size() > 0){
			return list.get(0);
		}
		return null;
	}
	public Staff getByLoginName(String loginName) {
		// Same three-way match as the login query, but without a password check; only undeleted
		// rows are considered.
		return (Staff)baseDao.getUniqueResultByHql("from Staff where (loginName=? or mobile=? or email=?) and deleted=0", 
				new Object[]{loginName,loginName,loginName});
	}
	public Staff getAdministrator() {
		// Looks up the administrator by login name without checking the deleted flag.
		return baseDao.getUniqueByPk(Staff.class, "loginName", "administrator");
	}
	

	/**
	 * 根据对象编号取得对象JSON字符串
	 */
	@Transactional(readOnly = true)
	public String get2JSON(String id) {
		return this.get(id).toJSONString();
	}


	/**
	 * 根据员工列表得到员工姓名列表
	 * @param staffList
	 * @return
	 */
	public List<String> getNameListOfStaffList(List<Staff> staffList) {
		// Returns null for an empty list, and also returns null as soon as any element is null,
		// dropping names already collected. Otherwise names come back in input order.
		if(staffList.size() < 1)
			return null;
		List<String> nameList = new ArrayList<String>();
		for (Staff staff : staffList) {
			if(staff == null) return null;
			else
				nameList.add(staff.name());
		}
		return nameList;
	}


	/**
	 * 根据部门编号得到所有员工, 按照orderCode正序排列
	 * @param deptId
	 * @return
	 */
	public List<Staff> getStaffsByDeptId(String deptId) {
		// Direct members only, with no sub-departments. Unlike getListByDept(id, false), the
		// administrator is not filtered out here.
		return baseDao.findByHql("from Staff as s where s.deleted = 0 and s.departmentId=? order by s.orderCode asc", new Object[]{deptId});
	}
	
	/**
	 * 获取部门下所有员工
	 * @param deptId 部门ID
	 * @param isInclude 是否包含子部门
	 * @return
	 */
	public List<Staff> getListByDept(String deptId,boolean isInclude){
		List<Staff> list = new ArrayList<Staff>();
		// Recurses with isInclude=false for each department that departmentService.getChild
		// returns, which costs one query per department. Results are concatenated in that list's
		// order.
		if(isInclude){
			List<Department> deptList = departmentService.getChild(deptId,isInclude);
			for (Department dept : deptList) {
				list.addAll(getListByDept(dept.getId(),false));
			}
		}else{
			// Direct members without the administrator and deleted rows, sorted by orderCode.
			list = baseDao.findByHql("from Staff where loginName!='administrator' and departmentId=? and deleted = 0 order by orderCode", new Object[]{deptId});
		}
		
		return list;
	}
	
	
	/**
	 * 得到默认密码
	 */
	public String getDefaultPw(){
		// Reads the DefaultPw config item, falls back to a built-in value when it is null or
		// blank, and returns the encrypted form.
		String defaultPw  = ConfigItem.DefaultPw.getVal();
		ISecurity security = SpringContextHolder.getBean("security");
		if(defaultPw == null || defaultPw.trim().length() == 0){
			defaultPw = "666666";
		}
		return security.encryption(defaultPw);
	}
	
	/**
	 * 更新对象
	 */
	@Transactional
	public Staff put(Staff bean) {
		// The persistent row is loaded and form values are copied onto it. orderCode is read
		// before the copy and restored afterwards, so an edit never moves the position assigned by
		// sort.
		Staff staff = baseDao.get(Staff.class, bean.getId());
		int order = staff.getOrderCode();
		DomainUtil.setFormObjToEntityObj(bean, staff);
		
		staff.setUpdateTime(DateUtil.format());
		
		staff.setOrderCode(order);
		
		// Blank duty or sex codes are cleared to null together with their association rather than
		// stored as empty strings.
		if(StringUtil.isEmpty(staff.getDutyId())){
			staff.setDuty(null);
			staff.setDutyId(null);
		}
		if(StringUtil.isEmpty(staff.getSexCode())){
			staff.setSex(null);
			staff.setSexCode(null);
		}

		super.update(staff);
		
		//保存头像
		if(StringUtil.isNotEmpty(bean.getHead())){
			// Existing head attachment relations for this staff are removed before a new one is
			// added, so only the new relation remains.
			List<Attachment> attachmentList = attachRowService.getAttachmentList(Staff.class,"head", staff.getId());
			if(attachmentList != null && attachmentList.size() >0 ){//删除为修改 重新添加做铺垫
				String[] attachmentRowId = new String[]{bean.getId()};
				attachRowService.deleteAttachmentRow(attachmentRowId, Staff.class, "head",true);
			}
			
			// The path comes from the entity after the copy. The stored name is the part after the
			// last "/", e.g. "up/a/b.png" gives "b.png"; with no slash, lastIndexOf is -1 and the
			// whole path is used.
			String filePath = staff.getHead();
			
			Attachment attachrow = new Attachment();
			attachrow.setAttachName(filePath.substring(filePath.lastIndexOf("/") + 1));
			attachrow.setPhysicalName(filePath.substring(filePath.lastIndexOf("/") + 1));				
			attachrow.setAttachType("1");
			attachrow.setFileName(filePath);
			attachrow.setUploadTime(DateUtil.format("yyyyMMddHHmmss"));
			  //保存
			baseDao.save(attachrow);
			//附件对应
			attachRowService.saveAttachRelation(Staff.class,"head", staff.getId(),new String[]{attachrow.getId()});
		}
		
		// The append row is updated only when one came with the form, after being linked to this
		// staff id.
		StaffAppend append = staff.getAppend();
		if(append != null){
			append.setStaffId(staff.getId());
			updateStaffAppend(append);
		}

		//日志记录
		Staff loginStaff = AuthInfoUtil.getStaff();
		// Staff.class concatenates as "class " plus the fully qualified class name.
		String targetInfo = Staff.class + "("+bean.getId()+")";
		LoggerBox.BUSINESS_LOGGER.record("3", loginStaff.getName()+"("+loginStaff.getId()+")修改了"+targetInfo);
		
		//用户删除后，对应用户的登录要强制退出
		if(bean.getDeleted() != 0){
			// Saving a staff with a nonzero deleted flag also logs out their live sessions, as
			// delete does.
			expireStaff(bean.getId());
		}
		
		// Returns the incoming form bean, not the updated persistent entity.
		return bean;
	}
	
	@Transactional
	public void putPwd(String staffId, String newPwd) {
		// Clears isModifyPassword, the flag resetPassword sets to true after an administrative
		// reset.
		Staff staff = baseDao.get(Staff.class,staffId);
		ISecurity security = SpringContextHolder.getBean("security");
		staff.setPassword(security.encryption(newPwd));
		staff.setIsModifyPassword(false);
		
		baseDao.update(staff);
		
		//日志记录
		String targetInfo = staff.getName()+"("+staff.getId()+")";
		LoggerBox.BUSINESS_LOGGER.record("3", targetInfo+"修改密码");
	}
	
	/**
	 * 更新员工
	 */
	@Transactional
	public String put2JSON(Staff t) {
		t = put(t);
		return t.toJSONString();
	}


	/**
	 * 保存对象
	 */
	@Transactional
	public Staff post(Staff staff) {
		//添加数据的时候对用户信息设置默认密码
		String pw = "";
		//如果用户密码不为空，使用该密码进行加密操作。
		if(staff.getPassword() != null && !staff.getPassword().equals(""))
			pw = staff.getPassword();
		else
			pw = ConfigItem.DefaultPw.getVal();
		// Password source in order: the supplied value, then the DefaultPw config item, then a
		// built-in default when both are blank.
		if(pw == null || pw.trim().length() == 0)
			pw = "666666";
		//加密
		ISecurity security = SpringContextHolder.getBean("security");
		
		staff.setPassword(security.encryption(pw));
		// The id is cleared so save always inserts a new row.
		staff.setId(null);
		
		// The department is loaded from departmentId; post2JSON calls this only when that id is
		// non-empty.
		Department dep = departmentService.get(staff.getDepartmentId());
		
		//一定要给所属部门属性赋值！！！
		staff.setDept(dep);

		if(StringUtil.isEmpty(staff.getSexCode())){
			staff.setSex(null);
			staff.setSexCode(null);
		}
		if(StringUtil.isEmpty(staff.getDutyId())){
			staff.setDuty(null);
			staff.setDutyId(null);
		}
		staff.setInsertTime(DateUtil.format());
		staff.setUpdateTime(DateUtil.format());
		// Must come before the DeptPermission, DepartmentState and StaffAppend writes, which all
		// use the generated id or the saved department.
		super.save(staff);
		
		//保存部门权限到中间表
		DeptPermission deptPermission = new DeptPermission();
		deptPermission.setDeptId(staff.getDepartmentId());
		deptPermission.setStaffId(staff.getId());
		// Gives the new staff access to their own department, then raises that department's
		// childStaffNum by one.
		baseDao.save(deptPermission);
		//更新统计数量
		baseDao.execNoResultHql("update DepartmentState set childStaffNum=childStaffNum+1 where departmentId=?", new Object[]{staff.getDepartmentId()});
		
		//保存员工附加属性
		StaffAppend append = staff.getAppend();
		// Each new staff gets an append row, an empty one when none was supplied; its id is
		// cleared so it is inserted.
		if(append == null)
			append = new StaffAppend();
		append.setId(null);
		append.setStaffId(staff.getId());
		saveStaffAppend(append);
		
		//日志记录
		Staff loginStaff = AuthInfoUtil.getStaff();
		// With no logged-in staff, the log entry is written without the acting user.
		if(loginStaff != null){
			String targetInfo = Staff.class + "("+staff.getId()+")";
			LoggerBox.BUSINESS_LOGGER.record("3", loginStaff.getName()+"("+loginStaff.getId()+")新增了"+targetInfo);
		}else{
			String targetInfo = Staff.class + "("+staff.getId()+")";
			LoggerBox.BUSINESS_LOGGER.record("3", "新增了"+targetInfo);
		}
		
		return staff;
	}
	
	@Transactional
	public String post2JSON(Staff staff) {
		// Returns null without saving anything when the staff has no departmentId.
		if(StringUtil.isNotEmpty(staff.getDepartmentId())){
			staff = post(staff);
			return staff.toJSONString();
		}else{
			return null;
		}
	}
	
	/**
	 * 保存员工附加属性
	 * @param append
	 */
	public void saveStaffAppend(StaffAppend append){
		baseDao.save(append);
	}
	
	/**
	 * 更新员工附件属性
	 * @param append
	 */
	public void updateStaffAppend(StaffAppend append){
		baseDao.update(append);
	}
	
	/**
	 * 删除对象
	 */
	
	@Transactional
	public boolean delete(String[] ids) {
		Staff loginStaff = AuthInfoUtil.getStaff();
		//逻辑删除，更新deleted字段并将部门员工个数-1
		//不能删除当前登录用户
		StaffService staffService = SpringContextHolder.getBean("staffService");
		// If the current login is among the ids, the transaction is marked rollback-only, which
		// also undoes deletes already run for earlier ids in this call, and false is returned.
		for (String id : ids) {
			if(id.equals(loginStaff.getId())){
				//撤销本批已删除的用户
				TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
				return false;
			}
			else{
				Staff staff = staffService.get(id);
				String departId = staff.getDepartmentId();
				// Logical delete: the row is kept, flagged deleted, and its login name gets a "?"
				// appended, e.g. "alice" becomes "alice?".
				baseDao.execNoResultHql("update Staff set deleted = 1,loginName=? where id = ?", new Object[]{staff.getLoginName()+"?",id});
				//更新部门统计数量
				baseDao.execNoResultHql("update DepartmentState set childStaffNum=childStaffNum-1 where departmentId=?", new Object[]{departId});
				//人员个数小于0时更新为0
				baseDao.execNoResultHql("update DepartmentState set childStaffNum=0 where childStaffNum<0", new Object[0]);
				//日志记录
				String targetInfo = Staff.class + "("+id+")";
				// The counter is lowered first, then any negative childStaffNum is clamped to 0
				// across all departments, then the delete is logged.
				LoggerBox.BUSINESS_LOGGER.record("3", loginStaff.getName()+"("+loginStaff.getId()+")删除了"+targetInfo);
				
				// Ends every active session of the deleted staff.
				expireStaff(id);
			}
		}
		return true;
	}
	
	/**
	 * 排序员工
	 * @param ids
	 */
	@Transactional
	public void sort(String ids) {
		//排除ids中多余的","
		StaffService staffService = SpringContextHolder.getBean("staffService");
		// A leading comma is dropped, e.g. ",a,b" becomes "a,b".
		if(ids.indexOf(",") == 0){
			ids = ids.substring(1);
		}
		if (ids != null && !"".equals(ids)) {
			String[] id = ids.split(",");
			// Positions are 1-based in list order: "a,b,c" sets orderCode 1, 2, 3.
			for (int i = 1; i <= id.length; i++){
				Staff staff = baseDao.get(Staff.class, id[i - 1]);
				staff.setOrderCode(i);
				// copyStaff reloads the row and copies the selected fields, including the new
				// orderCode, before the update.
				super.update(copyStaff(staff));
			}
		}
	}
	
	/**
	 * 异步加载zTree[员工]数据
	 * @param id
	 * @param isChecked
	 * @param loginStaff
	 * @param contextPath
	 * @param level 
	 * @return
	 */
	public String lazyTree(String id, String isChecked, Staff loginStaff, String contextPath, String level) {
		// The administrator's tree starts at the root department; other users start at their
		// access department from DepartmentPermissionService.
		boolean isAdmin = "administrator".equals(loginStaff.getLoginName());
		List<Department> dls = null;
		List<Object> deptList = new ArrayList<Object>();
		
		isChecked = isChecked == null ? "false" : isChecked;
		boolean isChkDisabled = Boolean.valueOf(isChecked.trim());
		//加载当前id部门下的部门和员工
		StaffService staffService = SpringContextHolder.getBean("staffService");
		// With no id, only the starting department node is returned and no staff.
		if(id == null){//加载根部门  即 当前登录人员所属部门
			if(isAdmin){
				Department rootDept = departmentService.getRoot();
				deptList.add(rootDept);
			}else{
				Department lgDept = accessDeptService.getAccessDeptByStaffId(loginStaff.getId());
				deptList.add(lgDept);
			}
		}else{
			// Otherwise the children of the given department become nodes.
			dls = departmentService.getChild(id);
			for (Department dl : dls) {
				deptList.add(dl);
			}
		}
		List<Object> zoDeptAry = new ArrayList<Object>();
		List<Object> zoStaffAry = new ArrayList<Object>();
		// A DeptStaffOrder of "1" puts staff nodes before departments, while null, blank or "0"
		// puts them after; any other value leaves staff out of the result.
		String DeptStaffOrder=ConfigItem.DeptStaffOrder.getVal();
		if(id != null){
			List<Staff> listSta = staffService.getStaffsByDeptId(id);
			if(listSta != null && listSta.size() > 0){
				for (Staff s : listSta) {
					if(loginStaff.getDeleted()==0){
						String staffId = s.getId();
						s.setId(staffId);
						String staffName=s.name();
						// The node label is built by renaming the entity for a moment, e.g.
						// "Li(li01)", and the original name is restored right after the node map
						// is made.
						s.setName(s.name()+"("+s.getLoginName()+")");
						if(!"administrator".equals(s.getLoginName()))
							zoStaffAry.add(ztreeStaffHelp.parseObjToMap(s, contextPath));
						s.setName(staffName);
						s.setId(staffId);
					}
				}
			}
		}
		if(DeptStaffOrder!=null&&DeptStaffOrder.toString().equals("1")){
			zoDeptAry.addAll(zoStaffAry);
		}
		for (int i = 0; i < deptList.size(); i++) {
			Department dl1 = (Department) deptList.get(i);
			// The department is copied into a new object so that setting isParent does not change
			// the loaded entity.
			Department dl = new Department();
			// 复制属性值
			DomainUtil.setFormObjToEntityObj(dl1, dl);
			String departmentId = dl.getId();
			String levelNum = dl.getLevelNum();
			List<Department> listDep = departmentService.getAllChild(departmentId);
			List<Staff> listSta = getStaffsByDeptId(departmentId);
			// A node can be expanded when the department has any descendant department
			// (getAllChild) or any direct staff.
			dl.setIsParent(false);
			if((listDep != null && listDep.size() > 0) || (listSta != null && listSta.size() > 0))
				dl.setIsParent(true);
			// The level filter applies only to non-root departments. Example with level "2":
			// levelNum 1 is shown as expandable, 2 is shown as a leaf, and 3 is left out.
			if(!StringUtil.isEmpty(level) && dl.getParentId() != null){//指定层级
				if(Integer.parseInt(levelNum) <= Integer.parseInt(level)){//当前层级小于等于指定层级
					if(Integer.parseInt(levelNum) == Integer.parseInt(level)){//当前层级等于指定层级
						dl.setIsParent(false);
					}
					zoDeptAry.add(ztreeDeptHelp.parseObjToMap(dl, null));
				}
			}else{
				zoDeptAry.add(ztreeDeptHelp.parseObjToMap(dl, null));
			}
		}
		if(DeptStaffOrder==null||DeptStaffOrder.toString().trim().equals("")||DeptStaffOrder.toString().equals("0")){
			zoDeptAry.addAll(zoStaffAry);
		}
		return new JSONArray(zoDeptAry).toString();
	}

	/**
	 * 用于树搜索，递归搜索员工所在部门
	 */
	
	public String searchTree(String contextPath,Department root, String key) {

		// 存放要返回给前台的节点
		Set<Department> departments = new LinkedHashSet<Department>();
		String DeptStaffOrder=ConfigItem.DeptStaffOrder.getVal();
		List<Object> zoDeptAry = new ArrayList<Object>();
		List<Object> zoStaffAry = new ArrayList<Object>();
		// The key is wrapped in % for a substring match on staff name.
		List<Staff> staffs = searchStaff("%" + key + "%");
		if (staffs != null && staffs.size() > 0) {
			for (Staff s : staffs) {
				Department d=baseDao.get(Department.class, s.getDepartmentId());
				//如果包含返回该数据
				if((","+d.getParentIds()+","+s.getDepartmentId()+",").indexOf(","+root.getId()+",")>=0){
					zoStaffAry.add(ztreeStaffHelp.parseObjToMap(s, contextPath));
					// Ancestor departments up to root are collected into the set; LinkedHashSet
					// keeps the order they were added and drops repeats.
					departmentService.addDeptsNodes(departments, s.getDepartmentId(),root.getId());
				}
			}

		}
		//判断是员工的显示顺序是否优先
		if(DeptStaffOrder!=null&&DeptStaffOrder.toString().equals("1")){
			zoDeptAry.addAll(zoStaffAry);
		}
		for (Department dl : departments) {
			DepartmentService departmentService = SpringContextHolder.getBean("departmentService");
			List<Department> listDep = departmentService.getChild(dl.getId());
			// A department with any child department or direct staff is marked as a parent and
			// opened, so the matches show expanded.
			int sum = listDep.size() + getStaffsByDeptId(dl.getId()).size();
			if(sum>0){
				dl.setIsParent(true);
				dl.setOpen(true);
			}else{
				dl.setIsParent(false);
			}
			// Unlike lazyTree, department nodes here are built with contextPath.
			zoDeptAry.add(ztreeDeptHelp.parseObjToMap(dl, contextPath));
		}
		//判断是否是部门优先
		if(DeptStaffOrder==null||DeptStaffOrder.toString().trim().equals("")||DeptStaffOrder.toString().equals("0")){
			zoDeptAry.addAll(zoStaffAry);
		}

		return new JSONArray(zoDeptAry).toString();
	}
	/**
	 * 根据员工名称模糊查询按部门排序*/
	public List<Staff> searchStaff(String name){
		// The caller supplies the wildcards. Results are ordered by department orderCode only.
		return baseDao.findByHql("from Staff s where s.deleted = 0 and s.name like ? order by s.dept.orderCode asc ", new Object[]{name});
	}
	
	
	/**
	 * 导出Excel
	 */
	@Transactional(readOnly = true)
	public HSSFWorkbook exportExcel(Page page) {
		//登录用户权限：本人部门及其下级
		String deptId = accessDeptService.getAccessDeptIdByStaffId(AuthInfoUtil.getStaffID());
		// The login user's scope is their access department plus every department whose
		// comma-wrapped parentIds contains it, without the administrator and deleted rows.
		WhereStatementWrapper w = CTProcesser.parseWhere2Wrapper(page.searchCondition, " loginName !='administrator' and deleted=0 and (departmentId = ? or concat(',', dept.parentIds, ',') like ?)", new Object[]{deptId, "%,"+deptId+",%"});
		page.searchCondition = w.getStatement();
		Object[] params = w.getParams();
		
		page.orderCondition = CTProcesser.rewriteOrderStr(page.orderCondition, initialOrderStr);
		
		// When the request carries ck_ids, only those selected rows (still within scope) are
		// exported and the search condition is ignored.
		String[] ckId = CurrentInfo.getRequest().getParameterValues("ck_ids");
		
		StringBuilder hql = new StringBuilder("from Staff");
		if(ckId != null && ckId.length > 0){
			// One placeholder is appended per id, and the trailing comma is removed on the last
			// pass. Example: three ids give "id in (?,?,?) ".
			hql.append(" where loginName !='administrator' and deleted=0 and (departmentId = ? or concat(',', dept.parentIds, ',') like ?) and id in (");
			List<Object> ckParams = new ArrayList<Object>();
			ckParams.add(deptId);
			ckParams.add("%,"+deptId+",%");
			for (int i = 0, len = ckId.length; i < len; i++) {
				hql.append("?,");
				ckParams.add(ckId[i]);
				if(i == len - 1) hql.deleteCharAt(hql.length() - 1).append(") ");
			}
			// Replaces the wrapper's parameters with scope values followed by the selected ids,
			// matching the placeholders just built.
			params = ckParams.toArray();
		}else{
			hql.append(page.searchCondition);
		}
		List<Staff> list = baseDao.findByHql(hql.append(page.orderCondition).toString(), params);
		
		// Keys are column headers and values are property paths, some through associations;
		// LinkedHashMap keeps the insertion order for the columns.
		Map<Object, Object> map = new LinkedHashMap<Object, Object>();
		map.put("名称;;1","name");
		map.put("登录名;;1","loginName");
		map.put("部门名称;;1","dept.name");
		map.put("部门路径;;1","dept.parentNames");
		map.put("职务;;1","duty.name");
		map.put("性别;;1","sex.name");

		return ExcelOperator.createExcel(list, map);
	}

	
	/**
	 * 直接更新用户密码
	 * 
	 * @param staff
	 */
	@Transactional
	public void updatePassword(Staff staff) {
		// Encrypts the password on the passed object itself, then writes it with a bulk HQL update
		// along with the caller's isModifyPassword value.
		staff.setPassword(((ISecurity) SpringContextHolder.getBean("security")).encryption(staff.getPassword()));
		String updateTime = DateUtil.format(new Date());
		baseDao.execNoResultHql("update Staff set password=? ,updateTime=?,isModifyPassword=? where id=? ", new Object[]{staff.getPassword(),updateTime,staff.getIsModifyPassword(),staff.getId()});
	}

	/**
	 * 重置用户密码
	 * @param staffId
	 * @param password
	 * @return
	 */
	@Transactional
	public boolean resetPassword(String staffId, String password) {
		ISecurity security = SpringContextHolder.getBean("security");
		// A null or blank password is replaced by a built-in default before encryption.
		if(password == null||password.trim().length()==0){
			password = "666666";
		}
		String pw = security.encryption(password);
		String updateTime = DateUtil.format(new Date());
		
		// isModifyPassword is set to true on reset; putPwd clears it again.
		int count = baseDao.execNoResultHql("update Staff set password=? ,updateTime=?,isModifyPassword=? where id=? ", new Object[]{pw,updateTime,true,staffId});
		
		//日志记录
		Staff loginStaff = AuthInfoUtil.getStaff();
		String targetInfo = Staff.class + "("+staffId+")";
		LoggerBox.BUSINESS_LOGGER.record("3", loginStaff.getName()+"("+loginStaff.getId()+")重置用户密码"+targetInfo);
		
		// True only when the update touched at least one row, so an unknown id gives false.
		return count > 0 ? true : false;
	}
	
	/**
	 * 判断路径是否为角色搜索
	 * */
	public boolean checkRoleName(String searchCondition){
		JSONArray  conditions;
		try {
			// The condition is HTML-unescaped and parsed as a JSON array of objects. Any
			// JSONException, including from an element without searchPro or from a bad parse, ends
			// the scan and gives false.
			conditions = new JSONArray(HtmlUtils.htmlUnescape(searchCondition));
			for (int i = 0; i < conditions.length(); i++) {
				Object searchPro=conditions.getJSONObject(i).get("searchPro");
				if(searchPro!=null){
					if(searchPro.toString().contains("r.name")){
						return true;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * 老用户新用户id相同时
	 * 进行复制
	 */
	public Staff copyStaff(Staff staff){
		// The persistent row is loaded and the listed fields are overwritten from the argument.
		// Fields not listed keep their stored values.
		Staff copy = baseDao.get(Staff.class, staff.getId());//保存已有信息
		copy.setLoginName(staff.getLoginName());//登录名
		copy.setDeleted(staff.getDeleted());	
		copy.setDepartmentId(staff.getDepartmentId());//部门ID
		copy.setDept(baseDao.get(Department.class, staff.getDepartmentId()));
		// Duty and sex are replaced only when their codes are non-empty; blank codes keep the
		// stored associations.
		if(StringUtil.isNotEmpty(staff.getDutyId())){
			copy.setDutyId(staff.getDutyId());//职务
			Duty duty = baseDao.get(Duty.class,staff.getDutyId()); 
			copy.setDuty(duty);
		}		
		copy.setId(staff.getId());	
		copy.setOrderCode(staff.getOrderCode());//排序码
		
		if(StringUtil.isNotEmpty(staff.getSexCode())){
			copy.setSexCode(staff.getSexCode());
			Sex sex = baseDao.get(Sex.class, staff.getSexCode());//性别
			copy.setSex(sex);
		}
		copy.setName(staff.name()); //姓名
		copy.setHead(staff.getHead());//头像路径
		copy.setEmail(staff.getEmail());//邮箱
		copy.setMobile(staff.getMobile()); //手机
		copy.setPhone(staff.getPhone());//电话
		copy.setUpdateTime(staff.getUpdateTime());
		copy.setIsModifyPassword(staff.getIsModifyPassword());
		return copy;
	}
	
	/**
	 * 用户已经登录,强制退出
	 * 
	 * @param staffId
	 */
	protected void expireStaff(String staffId){
		// Without any registered principals nothing is done.
		StaffSessionRegistry sessionRegistry = SpringContextHolder.getBean(StaffSessionRegistry.class);
		List principals = sessionRegistry.getAllPrincipals();
		if (principals == null || principals.size() <= 0) {
			return;
		}
		for (int i = 0; i < principals.size(); i++) {
			// Each principal whose staff id matches has every one of its sessions expired.
			if (((CustomerSecurityUser) principals.get(i)).getStaff().getId().equals(staffId)) {
				Set<String> sessionsUsedByPrincipal = (Set<String>) sessionRegistry.getPrincipalSessionsMap().get(principals.get(i));
				if (sessionsUsedByPrincipal != null && sessionsUsedByPrincipal.size() > 0) {
					for (String sessionId : sessionsUsedByPrincipal) {
						sessionRegistry.getSessionInformation(sessionId).expireNow();
					}
				}
			}
		}
	}
}
