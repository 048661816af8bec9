/*
 * Spring MVC controller for staff records under rest/system/staff. It serves paged and
 * per-department lists, a client login check, single loads, create and update (with an optional
 * Base64 avatar written to disk), password change, check and reset, ordering, deletion, and lazy
 * or search trees. Most handlers pass their inputs to StaffService and wrap the JSON string it
 * returns in a ResponseEntity. Failures return fixed JSON bodies carrying a code field, usually
 * with HTTP 500. Create and update first load the Department through the inherited baseDao and go
 * ahead only when it exists with deleted equal to 0.
 */
package bap.pp.core.staff.controller;

import bap.core.config.util.spring.SpringContextHolder;
import bap.core.config.util.web.ServletContextHolder;
import bap.core.controller.BaseController;
import bap.core.formbean.Page;
import bap.core.logger.LoggerBox;
import bap.pp.common.service.IService;
import bap.pp.config.ServiceProxy;
import bap.pp.core.config.item.domain.ConfigItem;
import bap.pp.core.department.domain.Department;
import bap.pp.core.department.service.DepartmentService;
import bap.pp.core.staff.domain.Staff;
import bap.pp.core.staff.service.StaffProxyService;
import bap.pp.core.staff.service.StaffService;
import bap.pp.main.login.service.StaffSecurityService;
import bap.pp.util.AuthInfoUtil;
import bap.util.StringUtil;
import bap.util.json.AliJSONUtil;
import bap.util.media.ImageUtil;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.hibernate.ObjectNotFoundException;
import org.hibernate.exception.ConstraintViolationException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("rest/system/staff")
public class StaffRESTController extends BaseController {

	@Autowired
	private StaffService staffService;

	@Resource
	public DepartmentService departmentService;

	@Autowired
	public StaffSecurityService staffSecurityService;

	/**
	 * 用户分页列表加载
	 * @param departmentId 部门ID
	 */
	@RequestMapping(method = RequestMethod.GET)
	public ResponseEntity<String> get(Page page, @RequestParam(value = "departmentId", required = false) String departmentId) {
		try {
			// The paged list goes through a dynamic proxy built by createServiceProxy, not through
			// the injected field; this local variable shadows the field inside this method.
			IService staffService = createServiceProxy();

			return new ResponseEntity<String>(
					staffService.get2JSON(page, departmentId),
					HttpStatus.OK);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("取得分页数据出错", e);
			return new ResponseEntity<String>("{\"code\":\"1001\",\"msg\":\"执行异常\"}",
					HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * 查询指定部门下的所有用户
	 * @param deptId 部门ID
	 */
	@RequestMapping(value = "list/{deptId}", method = RequestMethod.GET)
	public ResponseEntity<String> getListByDeptId(@PathVariable("deptId") String deptId) {
		try {
			
			List staffList = staffService.getListByDept(deptId, false);
			AliJSONUtil aliJson = new AliJSONUtil();
			// Only the id, name and loginName properties of each staff entry are written to the
			// JSON.
			String jsonData = aliJson.toJson(staffList, new String[]{"id","name","loginName"}, true);
			return new ResponseEntity<String>(jsonData, HttpStatus.OK);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("取得数据出错", e);
			return new ResponseEntity<String>("{\"code\":\"1001\",\"msg\":\"执行异常\"}",
					HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	@RequestMapping(value = "clientLogin", method = RequestMethod.POST)
	public ResponseEntity<String> clientLogin(
			@RequestParam("loginName") String loginName, @RequestParam("password") String password) {
		try {
			// A null result means the login name and password matched no staff; that case gets
			// code 1003 with HTTP 500, not an authentication status.
			Staff user = staffService.get(loginName, password);
			if(user!=null) {
				AliJSONUtil aliJson = new AliJSONUtil();
				// The response is limited to these seven properties of the matched staff.
				String jsonData = aliJson.toJson(user, new String[]{"id","sexCode","isModifyPassword","departmentId","head","name","loginName"}, true);
				return new ResponseEntity<String>(jsonData, HttpStatus.OK);	
			} else {	
				return new ResponseEntity<String>("{\"code\":\"1003\",\"msg\":\"对象或数据不存在\"}", HttpStatus.INTERNAL_SERVER_ERROR);	
			}		
		} catch (Exception e) {  
			e.printStackTrace();
			LoggerBox.EXCEPTION_LOGGER.record("取得用户出错", e);
			return new ResponseEntity<String>("{\"code\":\"1001\",\"msg\":\"执行异常\"}",
					HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * 单个用户加载
	 * @param id 用户ID
	 */
	@RequestMapping(value = "{id}", method = RequestMethod.GET)
	public ResponseEntity<String> get(@PathVariable("id") String id) {
		try {
			return new ResponseEntity<String>(staffService.get2JSON(id),
					HttpStatus.OK);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("取得单个实体数据出错", e);
			return new ResponseEntity<String>("{\"code\":\"1001\",\"msg\":\"执行异常\"}",
					HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * 用户更新
	 * @param staff 用户对象
	 * @param imgCode 头像Base64Code
	 */
	@RequestMapping(method = RequestMethod.PUT)
	public ResponseEntity<String> put(Staff staff, @RequestParam(value = "imgCode", required = false) String imgCode) {
		try {
			// The submitted departmentId must name an existing department whose deleted flag is 0;
			// otherwise the update is not attempted and code 1003 is returned.
			Department dept = this.baseDao.get(Department.class, staff.getDepartmentId());
			
			if(dept!=null&&dept.getDeleted()==0) {
				
				if(StringUtil.isNotEmpty(imgCode)) {
					String webRootPath = ServletContextHolder.getServletContext().getRealPath("/");
					
					// 只取id的文件名部分，头像文件留在头像目录内
					String headName = "/head_" + new File(staff.getId()).getName() + ".jpg";
					// The file path is the web root's real path plus the configured header path,
					// while the staff record stores only the relative part, header path plus file
					// name.
					ImageUtil.base64str2File(imgCode, webRootPath + ConfigItem.HeaderPath.getVal() + headName);
					
					staff.setHead(ConfigItem.HeaderPath.getVal() + headName);
				} else {
					// When no imgCode is sent, head is set to null before put2JSON is called.
					staff.setHead(null);
				}
				
				return new ResponseEntity<String>(staffService.put2JSON(staff),
						HttpStatus.OK);
			} else {
				return new ResponseEntity<String>("{\"code\":\"1003\",\"msg\":\"对象或数据不存在\"}", HttpStatus.INTERNAL_SERVER_ERROR);			
			}
			
		} catch (Exception e) {
			// The status becomes 404 only when the wrapped cause is Hibernate's
			// ObjectNotFoundException; every other failure stays 500, and the body is the same
			// 1001 either way.
			HttpStatus httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;
			if (e.getCause() instanceof ObjectNotFoundException)		
				httpStatus = HttpStatus.NOT_FOUND;
			
			LoggerBox.EXCEPTION_LOGGER.record("更新操作出现错误", e);
			return new ResponseEntity<String>("{\"code\":\"1001\",\"msg\":\"执行异常\"}",
					httpStatus);
		}
	}
	/**
	 * 修改密码
	 */
	@RequestMapping(value="putPwd",method = RequestMethod.PUT)
	public ResponseEntity<String> putPwd(@RequestParam(value = "password", required = true) String password,
			@RequestParam(value = "prePassword", required = true) String prePassword){
		try{
			// The current user comes from AuthInfoUtil, and the change is made only if that user's
			// loginName together with prePassword matches a staff record.
			Staff staff = AuthInfoUtil.getStaff();
			Staff oldStaff = staffService.get(staff.getLoginName(),prePassword);
			
			if(oldStaff!=null) {
				staffService.putPwd(oldStaff.getId(),password);
				// If the TimeLimit config value is null or blank, checkPwValidity is skipped;
				// otherwise it receives the session staff, the period string and true.
				Object period = ConfigItem.TimeLimit.getVal();
				if(period!=null&&period.toString().trim().length()>0){
					 staffSecurityService.checkPwValidity(staff, period.toString(),true);
				}
			} else {
				// A wrong old password returns the same 1001 body as an exception, so clients
				// cannot tell the two apart.
				return new ResponseEntity<String>("{\"code\":\"1001\",\"msg\":\"执行异常\"}", HttpStatus.INTERNAL_SERVER_ERROR);
			}
		}
		catch(Exception ex){
			// This catch returns 1001 without logging the exception.
			return new ResponseEntity<String>("{\"code\":\"1001\",\"msg\":\"执行异常\"}", HttpStatus.INTERNAL_SERVER_ERROR);
		}
		
		return new ResponseEntity<String>("{\"code\":\"1000\",\"msg\":\"执行成功\"}", HttpStatus.OK);
	}
	
	/**
	 * 修改密码
	 */
	@RequestMapping(value="putPwdByClient",method = RequestMethod.PUT)
	public ResponseEntity<String> putPwdByClient(@RequestParam(value = "password", required = true) String password,
			@RequestParam(value = "loginName", required = true) String loginName,
			@RequestParam(value = "prePassword", required = true) String prePassword){
		try {
			// The loginName parameter is matched against loginName, mobile or email among staff
			// whose deleted flag is 0.
			List staffList = this.baseDao.findByHql("from Staff where (loginName=? or mobile=? or email=?) and deleted=0", new Object[]{loginName, loginName, loginName});
		
			// 原密码须与该用户的密码相符
			if(staffList != null && staffList.size() == 1 && staffService.get(loginName, prePassword) != null) {
				Staff oldStaff = (Staff) staffList.get(0);
				
				staffService.putPwd(oldStaff.getId(), password);
			} else {
				return new ResponseEntity<String>("{\"code\":\"1001\",\"msg\":\"执行异常\"}", HttpStatus.INTERNAL_SERVER_ERROR);
			}
			// On success the body is an empty JSON object, "{}".
			return new ResponseEntity<String>(new JSONObject().toString(), HttpStatus.OK);
		} catch (Exception ex) {
			return new ResponseEntity<String>("{\"code\":\"1001\",\"msg\":\"执行异常\"}", HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/** 用户排序操作
	 * @param ids 用户ID，有序字符串连接
	 */
	@RequestMapping(value = "/sort", method = RequestMethod.PUT)
	public ResponseEntity<String> sort(@RequestParam(value = "ids", required = false) String ids) {
		try {
			// ids is optional, so null reaches sort unchanged when the parameter is absent.
			staffService.sort(ids);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("用户排序操作出现错误。", e);
			return new ResponseEntity<String>("{\"code\":\"1001\",\"msg\":\"执行异常\"}", HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<String>("{\"code\":\"1000\",\"msg\":\"执行成功\"}", HttpStatus.OK);
	}
	
	@RequestMapping(value = "/reset_pw/{id}", method = RequestMethod.PUT)
	public ResponseEntity<String> reset_passowrd_ajax(@PathVariable("id") String id,HttpServletRequest req){
		// The password is reset to the configured DefaultPw value. This handler has no try/catch,
		// so exceptions leave the method; only a false return is turned into 1001.
		String pw=ConfigItem.DefaultPw.getVal();
		boolean success = staffService.resetPassword(id, pw);

		if( success){
			return new ResponseEntity<String>("{\"code\":\"1000\",\"msg\":\"执行成功\"}", HttpStatus.OK);
		}else{
			return new ResponseEntity<String>("{\"code\":\"1001\",\"msg\":\"执行异常\"}",HttpStatus.INTERNAL_SERVER_ERROR);
		}	
	}
	/**
	 * 新增用户
	 * @param staff 用户对象
	 */
	@RequestMapping(method = RequestMethod.POST)
	public ResponseEntity<String> post(Staff staff) {
		try {
			Department dept = this.baseDao.get(Department.class, staff.getDepartmentId());
			
			if(dept!=null&&dept.getDeleted()==0) {
				// A successful create answers 201 Created with the JSON from post2JSON.
				return new ResponseEntity<String>(staffService.post2JSON(staff),
						HttpStatus.CREATED);
			} else {
				return new ResponseEntity<String>("{\"code\":\"1003\",\"msg\":\"对象或数据不存在\"}", HttpStatus.INTERNAL_SERVER_ERROR);
			}
			
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("增加操作出现错误", e);
			return new ResponseEntity<String>("{\"code\":\"1001\",\"msg\":\"执行异常\"}",
					HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * 删除用户
	 */
	@RequestMapping(method = RequestMethod.DELETE)
	public ResponseEntity<String> delete(@RequestParam(value = "ck_ids", required = false) String[] ck_ids) {
		try {
			// A false result from delete is reported as code 1011 with HTTP 500, not as an
			// exception.
			if (staffService.delete(ck_ids)) {
				return new ResponseEntity<String>("{\"code\":\"1000\",\"msg\":\"执行成功\"}", HttpStatus.OK);
			} else {
				return new ResponseEntity<String>("{\"code\":\"1011\",\"msg\":\"权限不足\"}", HttpStatus.INTERNAL_SERVER_ERROR);
			}

		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("删除操作出现错误", e);
			// A ConstraintViolationException cause is mapped to code 1002; other failures give
			// 1001.
			if (e.getCause() instanceof ConstraintViolationException) {
				return new ResponseEntity<String>("{\"code\":\"1002\",\"msg\":\"违反唯一约束\"}",
						HttpStatus.INTERNAL_SERVER_ERROR);
			}
			return new ResponseEntity<String>("{\"code\":\"1001\",\"msg\":\"执行异常\"}",
					HttpStatus.INTERNAL_SERVER_ERROR);

		}
	}

	/**
	 * 生成经 ServiceProxy 转发调用的用户服务动态代理
	 */
	private static IService createServiceProxy() {
		// Both beans are looked up by name from the Spring context on every call, so a new proxy
		// is built for each paged request.
		StaffProxyService proxyService = SpringContextHolder.getBean("staffProxyService");
		StaffService service = SpringContextHolder.getBean("staffService");

		// ServiceProxy is the invocation handler and receives both the proxy service and the real
		// service.
		ServiceProxy proxy = new ServiceProxy(proxyService, service);
		// This StaffService instance only supplies a class loader and the interface list. The
		// proxy implements exactly those interfaces, so the cast to IService succeeds only if
		// StaffService implements it.
		StaffService serviceInterface = new StaffService();
		return (IService) Proxy.newProxyInstance(serviceInterface.getClass().getClassLoader(), serviceInterface.getClass().getInterfaces(), proxy);
	}
	
	@RequestMapping(value="checkPwd",method = RequestMethod.GET)
	public ResponseEntity<String> checkPwd(@RequestParam(value = "password", required = true) String password){
		Staff staff = AuthInfoUtil.getStaff();
		// Answers "{}" when the password matches the current user and 1001 otherwise; there is no
		// try/catch here.
		Staff oldStaff = staffService.get(staff.getLoginName(), password);
		if(oldStaff!=null){
			return new ResponseEntity<String>(new JSONObject().toString(), HttpStatus.OK);
		}
		else{
			return new ResponseEntity<String>("{\"code\":\"1001\",\"msg\":\"执行异常\"}", HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	@RequestMapping(value = "/lazy_tree", method = RequestMethod.GET)
	public ResponseEntity<String> lazyTree(HttpServletRequest request, HttpSession session) {
		try {
			// id, access and levelNum are read straight from the request and are null when absent;
			// they go to lazyTree as they are.
			String id = request.getParameter("id");
			String access = request.getParameter("access");
			Staff user = AuthInfoUtil.getStaff();
			String context = session.getServletContext().getContextPath();
			String levelNum = request.getParameter("levelNum");
			String jsonStr = staffService.lazyTree(id, access, user, context, levelNum);

			return new ResponseEntity<String>(jsonStr, HttpStatus.OK);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("用户树加载出错", e);
		}
		// Reached only after an exception: the body is empty and the status is 500.
		return new ResponseEntity<String>("",HttpStatus.INTERNAL_SERVER_ERROR);
	}

	@RequestMapping(value = "/search_tree", method = RequestMethod.GET)
	public ResponseEntity<String> searchTree(HttpSession session, @RequestParam(value = "serachStr", required = false) String searchStr) {
		try {
			String context = session.getServletContext().getContextPath();
			Staff user = AuthInfoUtil.getStaff();

			// The search is limited to the department returned as accessible for the current user.
			Department dept = departmentService.getAccessDeptsByUser(user);

			String jsonStr = staffService.searchTree(context, dept, searchStr);
			return new ResponseEntity<String>(jsonStr, HttpStatus.OK);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("用户树查询加载出错", e);
		}
		return new ResponseEntity<String>("", HttpStatus.INTERNAL_SERVER_ERROR);
	}
}
