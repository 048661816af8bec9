/*
 * Exposes department operations under rest/system/department as Spring MVC handlers that return
 * JSON strings wrapped in ResponseEntity. Most handlers call the injected DepartmentService
 * directly. The paged GET instead goes through a JDK dynamic proxy built by createService, which
 * pairs the "departmentproxy" and "departmentService" beans in a ServiceProxy. Each handler
 * catches every exception, logs it through LoggerBox and answers with a fixed JSON error body or
 * an empty string, so no exception leaves the controller. The tree endpoints also pass the current
 * staff from AuthInfoUtil to the service.
 */
package bap.pp.core.department.controller;

import bap.core.config.util.spring.SpringContextHolder;
import bap.core.controller.BaseController;
import bap.core.formbean.Page;
import bap.core.logger.LoggerBox;
import bap.pp.common.service.IService;
import bap.pp.config.ServiceProxy;
import bap.pp.core.department.domain.Department;
import bap.pp.core.department.service.DepartmentProxyService;
import bap.pp.core.department.service.DepartmentService;
import bap.pp.core.staff.domain.Staff;
import bap.pp.util.AuthInfoUtil;
import bap.util.json.AliJSONUtil;

import java.lang.reflect.Proxy;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.hibernate.ObjectNotFoundException;
import org.hibernate.exception.ConstraintViolationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 部门控制器
 */
@Controller
@RequestMapping(value = "rest/system/department")
public class DepartmentRESTController extends BaseController {

	/**
	 * Spring injects this service; every handler uses it except the paged GET, which reaches the
	 * service only through the proxy from createService.
	 */
	@Autowired
	private DepartmentService departmentService;

	/**
	 * 获取分页数据
	 */
	@RequestMapping(method = RequestMethod.GET)
	public ResponseEntity<String> get(Page page, 
					@RequestParam(value = "parentId", required = false) String parentId){
		try {
			// createService runs on every call, so a new proxy is built per request; parentId is
			// optional and may reach get2JSON as null.
			return new ResponseEntity<String>(createService().get2JSON(page, parentId), HttpStatus.OK);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("取得分页数据出错", e);
			return new ResponseEntity<String>("{\"code\":\"1001\",\"msg\":\"执行异常\"}", HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}	
	
	/**
	 * 获取直接子部门列表
	 */
	@RequestMapping(value = "list/{deptId}", method = RequestMethod.GET)
	public ResponseEntity<String> getListByDeptId(@PathVariable(value = "deptId") String deptId){
		try {
			
			List<Department> result = departmentService.getChild(deptId);
			// Only the id, name and parent properties of each child department are written to the
			// JSON.
			return new ResponseEntity<String>(new AliJSONUtil().toJson(result,
					new String[] { "id", "name", "parent" }, true), HttpStatus.OK);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("获取直接子部门数据出错", e);
			return new ResponseEntity<String>("{\"code\":\"1001\",\"msg\":\"执行异常\"}", HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * 获取单个实体
	 */
	@RequestMapping(value = "{id}", method = RequestMethod.GET)
	public ResponseEntity<String> get(@PathVariable(value = "id") String id){
		try {
			return new ResponseEntity<String>(departmentService.get2JSON(id), HttpStatus.OK);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("取得单个实体数据出错", e);
			return new ResponseEntity<String>("{\"code\":\"1001\",\"msg\":\"执行异常\"}", HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}	
	
	/**
	 * 更新编辑
	 */
	@RequestMapping(value = "{id}", method = RequestMethod.PUT)
	public ResponseEntity<String> put(Department department){
		try {
			return new ResponseEntity<String>(departmentService.put2JSON(department), HttpStatus.OK);
		} catch (Exception e) {
			HttpStatus status = HttpStatus.INTERNAL_SERVER_ERROR;
			// The handler tests the cause, not the exception itself, so only an
			// ObjectNotFoundException wrapped one level deep gives 404; every other failure,
			// including a bare ObjectNotFoundException, stays 500.
			if(e.getCause() instanceof ObjectNotFoundException){
				status = HttpStatus.NOT_FOUND;
			}
			LoggerBox.EXCEPTION_LOGGER.record("更新操作出现错误", e);
			return new ResponseEntity<String>("{\"code\":\"1001\",\"msg\":\"执行异常\"}", status);
		}
	}

	/**
	 * 部门排序
	 */
	@RequestMapping(value="/sort",method=RequestMethod.PUT)
	public ResponseEntity<String> sort(@RequestParam(value = "ids", required = false) String ids){
		try {
			// ids is optional, so sort may receive null; the service decides how the string is
			// split and handled.
			departmentService.sort(ids);
			return new ResponseEntity<String>("{\"code\":\"1000\",\"msg\":\"执行成功\"}", HttpStatus.OK);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("部门排序操作出现错误。", e);
			return new ResponseEntity<String>("{\"code\":\"1001\",\"msg\":\"执行异常\"}", HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
	
	/**
	 * 增加操作
	 */
	@RequestMapping(method = RequestMethod.POST)
	public ResponseEntity<String> post(Department department){
		try {
			// A successful create answers 201 CREATED rather than 200.
			return new ResponseEntity<String>(departmentService.post2JSON(department), HttpStatus.CREATED);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("增加操作出现错误", e);
			return new ResponseEntity<String>("{\"code\":\"1001\",\"msg\":\"执行异常\"}", HttpStatus.INTERNAL_SERVER_ERROR);		
		}
	}
	
	/**
	 * 删除处理
	 */
	@RequestMapping(method = RequestMethod.DELETE)
	public ResponseEntity<String> delete(@RequestParam(value = "id", required = false) String[] ids){
		try {
			// A false return is not an exception: it gives code 1011 with status 500. Because ids
			// is optional, a request without id parameters passes null here.
			if (departmentService.delete(ids)) {// 删除成功
			   return new ResponseEntity<String>("{\"code\":\"1000\",\"msg\":\"执行成功\"}", HttpStatus.OK);
			}else{
				return new ResponseEntity<String>("{\"code\":\"1011\",\"msg\":\"权限不足\"}", HttpStatus.INTERNAL_SERVER_ERROR);
			}
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("删除操作出现错误", e);
			// Unlike put, this checks the thrown exception itself, so a
			// ConstraintViolationException wrapped in another exception falls through to the
			// generic 1001 reply.
			if (e instanceof ConstraintViolationException) {
				return new ResponseEntity<String>("{\"code\":\"1002\",\"msg\":\"违反唯一约束\"}", HttpStatus.INTERNAL_SERVER_ERROR);
			}
			return new ResponseEntity<String>("{\"code\":\"1001\",\"msg\":\"执行异常\"}", HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
	
    /**
     * 异步加载部门树
     */
    @RequestMapping(value="/lazy_tree",method=RequestMethod.GET)
    public ResponseEntity<String> lazyTree(HttpServletRequest request,HttpSession session){
    	try {
    		// 获取部门ID
    		String id = request.getParameter("id");
    		// id and levelNum come straight from the request and may be null when absent; the
    		// service receives them unconverted, together with the logged-in staff.
    		Staff loginInfo = AuthInfoUtil.getStaff();
    		String levelNum = request.getParameter("levelNum");
    		String tree  =  departmentService.lazyDeptTreeService(id, loginInfo, levelNum);
			return new ResponseEntity<String>(tree, HttpStatus.OK);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("部门树加载出错", e);
			// The tree endpoints answer an empty body on failure, not the JSON error object the
			// other handlers use.
			return new ResponseEntity<String>("", HttpStatus.INTERNAL_SERVER_ERROR);
		}
    }
	
    /**
     * 树部门查询功能
     */
    @RequestMapping(value="/search_tree",method=RequestMethod.GET)
    public ResponseEntity<String> searchTree(HttpSession session,@RequestParam(value = "serachStr", required = false) String serachStr){
    	try {
    		Staff loginInfo = AuthInfoUtil.getStaff();
    		// The servlet context path is handed to the service along with the optional search
    		// string.
    		String contextPath = session.getServletContext().getContextPath();
    		String tree = departmentService.searchTreeService(loginInfo,contextPath,serachStr);
			return new ResponseEntity<String>(tree, HttpStatus.OK);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("部门查找树加载出错", e);
			return new ResponseEntity<String>("", HttpStatus.INTERNAL_SERVER_ERROR);
		}
    }
	
	/**
	 * 创建一个jdk的代理类 
	 */	
	private static IService createService() {
		// The two beans are looked up by name on each call; a missing bean throws here and reaches
		// the catch in the paged GET.
		DepartmentProxyService departmentProxy = SpringContextHolder.getBean("departmentproxy");
		DepartmentService departmentBean = SpringContextHolder.getBean("departmentService");
		ServiceProxy serviceProxy = new ServiceProxy(departmentProxy, departmentBean);
        // This fresh DepartmentService is used only to get its class loader and interface list for
        // the proxy, and every call on the proxy goes to serviceProxy; the cast to IService holds
        // only if DepartmentService implements IService.
        DepartmentService service = new DepartmentService();
        IService proxyService = (IService)Proxy.newProxyInstance(service.getClass().getClassLoader(),
        		service.getClass().getInterfaces(), serviceProxy);
        return proxyService;
	} 	
}
