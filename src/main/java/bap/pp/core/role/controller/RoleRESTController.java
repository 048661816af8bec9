/*
 * Serves role (user group) resources over HTTP under rest/system/role: a paged list, a single
 * record, update, create, delete, and two zTree JSON trees, one lazy and one for search. Each
 * handler hands the work to RoleService and returns its JSON string. The paged list instead goes
 * through a dynamic proxy built around RoleService. Any exception becomes a JSON body with
 * statusCode and errorMessage, is logged through LoggerBox and gets a matching HTTP status. The
 * tree handlers read the logged-in Staff from the Spring Security context. The search tree first
 * asks DepartmentService which departments that user may reach.
 */
package bap.pp.core.role.controller;

import bap.core.config.util.spring.SpringContextHolder;
import bap.core.controller.BaseController;
import bap.core.formbean.Page;
import bap.core.logger.LoggerBox;
import bap.pp.common.service.IService;
import bap.pp.config.ServiceProxy;
import bap.pp.core.department.domain.Department;
import bap.pp.core.department.service.DepartmentService;
import bap.pp.core.role.domain.Role;
import bap.pp.core.role.service.RoleProxyService;
import bap.pp.core.role.service.RoleService;
import bap.pp.core.staff.domain.Staff;
import bap.pp.strongbox.security.config.CustomerSecurityUser;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.hibernate.ObjectNotFoundException;
import org.hibernate.exception.ConstraintViolationException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 角色资源的REST接口
 * 
 */
@SuppressWarnings("deprecation")
@Controller
@RequestMapping(value = "rest/system/role")
public class RoleRESTController extends BaseController {

	@Autowired
	private RoleService roleService;
	/**
	 * 部门业务逻辑
	 */
	@Autowired
	private DepartmentService departmentService;
	
	/**
	 * 查询所有记录,支持分页和条件查询
	 * 成功则返回查询结果对应的json字符串，同时HttpStatus状态为HttpStatus.OK，出错则HttpStatus的状态为HttpStatus.INTERNAL_SERVER_ERROR
	 *
	 */
	@RequestMapping(method=RequestMethod.GET)
	public ResponseEntity<String> get(Page page, @RequestParam(value="departmentId" ,required = false) String departmentId) {
		try {
			// Listing uses createServiceProxy instead of the injected roleService, so the call
			// passes through ServiceProxy together with the roleproxy bean; a fresh proxy is built
			// on every request.
			String json = this.createServiceProxy().get2JSON(page, departmentId);
			return new ResponseEntity<String>(json, HttpStatus.OK) ;
		} catch (Exception e) {
			JSONObject response = new JSONObject();
			// statusCode holds the HttpStatus value itself, and e.toString() puts the exception
			// class name in front of its message.
			response.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.toString());
			LoggerBox.EXCEPTION_LOGGER.record("取得分页数据出错", e);
			return new ResponseEntity<String>(response.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
		} 
	}

	/**
	 * 根据指定ID查询单个记录
	 * 
	 * @param id
	 *            指定id
	 */
	@RequestMapping(value = "{id}", method = { RequestMethod.GET })
	public ResponseEntity<String> get(@PathVariable("id") String id) {
		try {
			String json = roleService.get2JSON(id);
			return new ResponseEntity<String>(json, HttpStatus.OK);
		} catch (Exception e) {
			JSONObject response = new JSONObject();
			// Here getMessage() is used, so the error text carries no exception class name, unlike
			// the other handlers.
			response.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put(
					"errorMessage", e.getMessage());
			LoggerBox.EXCEPTION_LOGGER.record("取得单个实体数据出错", e);
			return new ResponseEntity<String>(response.toString(),
					HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * 更新操作，资源不存在时返回404
	 * 
	 * @param role
	 *            待更新的数据
	 * @return 返回更新数据的JSON字符串
	 */
	@RequestMapping(value = "{id}", method = { RequestMethod.PUT })
	public ResponseEntity<String> put(Role role, @RequestParam(value="staffIds" ,required = false) String[] staffIds) {
		try {
			// No path variable is read here; the Role instance is bound from the request data, and
			// staffIds may be null when the parameter is absent.
			return new ResponseEntity<String>(roleService.put2JSON(role, staffIds), HttpStatus.OK);
		} catch (Exception e) {
			HttpStatus httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;
			// Only an ObjectNotFoundException found as the direct cause gives 404; one thrown
			// directly, or nested deeper, still yields 500.
			if (e.getCause() instanceof ObjectNotFoundException) {
				httpStatus = HttpStatus.NOT_FOUND;
			}
			JSONObject response = new JSONObject();
			response.put("statusCode", httpStatus).put("errorMessage", e.toString());
			LoggerBox.EXCEPTION_LOGGER.record("更新操作出现错误", e);
			return new ResponseEntity<String>(response.toString(), httpStatus);
		}
		
	}
	
	
	/**
	 * 保存操作
	 * 
	 * @param role
	 *            需要保存的资源对象
	 */
	@RequestMapping(method = { RequestMethod.POST })
	public ResponseEntity<String> post(Role role, @RequestParam(value="staffIds" ,required = false) String[] staffIds) {
		try {
			return new ResponseEntity<String>(roleService.post2JSON(role, staffIds), HttpStatus.CREATED);
		} catch (Exception e) {
			JSONObject response = new JSONObject();
			response.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.toString());
			LoggerBox.EXCEPTION_LOGGER.record("增加操作出现错误", e);
			return new ResponseEntity<String>(response.toString(),HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * 删除操作
	 * 
	 * @param ids
	 *            待删除资源的id，可选
	 */
	@RequestMapping(method=RequestMethod.DELETE)
	public ResponseEntity<String> delete(@RequestParam(value="id" ,required = false) String[] ids) {
		// This prefilled body is returned when delete reports false, so that reply carries an
		// empty errorMessage with status 500.
		JSONObject response = new JSONObject();
		response.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR);
		response.put("errorMessage", "");
		try {
			// ids is null when no id parameter is sent; a true result gives 204 with an empty
			// body.
			if (roleService.delete(ids)) {
				return new ResponseEntity<String>("", HttpStatus.NO_CONTENT);
			} else {
				return new ResponseEntity<String>(response.toString(),HttpStatus.INTERNAL_SERVER_ERROR);
			}
		} catch (Exception e) {
			
			// A constraint violation, thrown by RoleService itself or wrapped as the cause, is
			// reported with the fixed marker ConstraintViolation, so clients can tell a blocked
			// delete from other failures.
			if (e instanceof ConstraintViolationException || e.getCause() instanceof ConstraintViolationException) {
				response.put("errorMessage", "ConstraintViolation");
			} else {
				response.put("errorMessage", e.toString());
			}
			LoggerBox.EXCEPTION_LOGGER.record("删除操作出现错误", e);
			return new ResponseEntity<String>(response.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * 部门用户组树加载ztree树</br>懒加载方式
	 * 
	 * @param request
	 * @param session
	 */
	@RequestMapping(value = "/lazy_tree")
	public ResponseEntity<String> lazyTree(HttpServletRequest request,HttpSession session) {

		try {
			// The cast assumes the principal is a CustomerSecurityUser; any other principal, or a
			// missing authentication, throws and ends in a 500 with an empty body.
			CustomerSecurityUser userDetail = (CustomerSecurityUser) SecurityContextHolder
					.getContext().getAuthentication().getPrincipal();
			// 当前登录用户
			Staff currentStaff = userDetail.getStaff();
			String context_path = session.getServletContext()
					.getContextPath();
			// 部门的id
			String id = request.getParameter("id");

			// id and levelNum are passed through unchecked and may be null when the client omits
			// them.
			String levelNum = request.getParameter("levelNum");

			String treeStr = roleService.lazyTree(context_path, id, currentStaff, levelNum);

			return new ResponseEntity<String>(treeStr, HttpStatus.OK);

		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("部门用户组树加载出错", e);
			return new ResponseEntity<String>("", HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * 部门用户组查询树
	 * <br/><p>根据当前登录用户加载</p>
	 * @param session
	 * @param searchStr
	 */
	@RequestMapping(value="/search_tree")
	public ResponseEntity<String> searchTree(HttpSession session,@RequestParam(value="serachStr" ,required = false) String searchStr){
		
		try {
			// The request parameter is spelled serachStr, so clients must send that exact name for
			// searchStr to be filled.
			String context_path = session.getServletContext().getContextPath();
			CustomerSecurityUser userDetail = (CustomerSecurityUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
			Staff currentStaff = userDetail.getStaff();
			/**
			 * 查询当前用户的权限部门集合
			 */
			Department topDepartment = departmentService.getAccessDeptsByUser(currentStaff);
			
			// The search runs from topDepartment, the department that getAccessDeptsByUser returns
			// for the current staff member.
			String treeStr = roleService.searchTree(context_path, topDepartment, searchStr);
			
			return new ResponseEntity<String>(treeStr,HttpStatus.OK);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("部门用户组查询树加载出错", e);
			return new ResponseEntity<String>("", HttpStatus.INTERNAL_SERVER_ERROR);
		}
		
	}
	
	/**
	 * 创建service代理对象
	 * 
	 */
	private static IService createServiceProxy() {
		// The beans are looked up by the names roleproxy and roleService, so renaming either bean
		// breaks listing at runtime.
		RoleProxyService proxy = SpringContextHolder
				.getBean("roleproxy");
		RoleService roleService = SpringContextHolder
				.getBean("roleService");
		ServiceProxy methodProxy = new ServiceProxy(proxy, roleService);
		// This RoleService instance is never called; it only supplies the class loader and
		// interfaces for the proxy. The cast to IService holds only if RoleService implements
		// IService.
		RoleService service = new RoleService();

		IService iService = (IService) Proxy.newProxyInstance(
				service.getClass().getClassLoader(), service.getClass()
						.getInterfaces(), methodProxy);

		return iService;
	}
}
