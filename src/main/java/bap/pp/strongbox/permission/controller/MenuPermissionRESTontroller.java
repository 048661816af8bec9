/*
 * REST endpoints under /rest/menu/permission for menu-permission trees and for the owners that
 * hold a menu resource. Trees come from ResourceService.permissionTree, with the staff member
 * taken either from the login through AuthInfoUtil or loaded by ID. Owner lookups go to
 * ResourcePermissionService.getOwnerByMenuResourceId. An owner's menu resources are turned into
 * maps by ResourceService before being serialized. Read failures are logged and answered with an
 * empty body and HTTP 500, while add answers with a JSON error body.
 */
package bap.pp.strongbox.permission.controller;

import bap.core.controller.BaseController;
import bap.core.logger.LoggerBox;
import bap.pp.core.staff.domain.Staff;
import bap.pp.core.staff.service.StaffService;
import bap.pp.strongbox.permission.service.ResourcePermissionService;
import bap.pp.strongbox.resource.service.ResourceService;
import bap.pp.util.AuthInfoUtil;
import bap.util.json.AliJSONUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 *菜单权限RESTontroller
 */
@Controller
@RequestMapping("/rest/menu/permission")
public class MenuPermissionRESTontroller extends BaseController {

	@Autowired
	private ResourcePermissionService permissionService;
	@Autowired
	private  ResourceService resourceService;
	@Autowired
	private StaffService staffService;
	
	/**
	 * 获取当前登录用户的菜单权限树
	 * 
	 * @param menuName  菜单名称
	 * @return
	 */
	@RequestMapping(value="permissionTree" ,method=RequestMethod.POST)
	public ResponseEntity<String> permissionTree(
			@RequestParam(value="menuName", required=false)String menuName){
			
		try {
			Staff staff = AuthInfoUtil.getStaff();
			// menuName is optional and passed through unchanged, so null reaches permissionTree
			// when the parameter is absent.
			String permissionTreeJson = resourceService.permissionTree(staff, menuName);
			
		    return new ResponseEntity<String>(permissionTreeJson, HttpStatus.OK);
			
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("登录用户菜单权限树加载出错", e);
			// Callers get an empty body with the 500; the cause is recorded only in the exception
			// log.
			return new ResponseEntity<String>("", HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
	
	/**
	 * 获取指定员工的菜单权限树
	 * 
	 * @param staffId   员工ID
	 * @param menuName  菜单名称
	 * @return
	 */
	@RequestMapping(value="permissionTree/{staffId}" ,method=RequestMethod.GET)
	public ResponseEntity<String> permissionTree(
			@PathVariable("staffId") String staffId,
			@RequestParam(value="menuName", required=false)String menuName){
			
		try {
			
			// GET counterpart of the POST endpoint above: the staff comes from staffService by the
			// path ID rather than from the login, so the tree is built for the staff member named
			// in the path.
			Staff staff = staffService.get(staffId);
			String permissionTreeJson = resourceService.permissionTree(staff,menuName);
			
		    return new ResponseEntity<String>(permissionTreeJson, HttpStatus.OK);
			
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("用户菜单权限树加载出错", e);
			return new ResponseEntity<String>("", HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
	
	/**
	 * 获取制定权限持有人的树结构
	 * 
	 * @param ownerId
	 * @param ownerType
	 * @return ResponseEntity<String>
	 */
	@RequestMapping(value="checkedLazyTree/{ownerId}/{ownerType}" ,method=RequestMethod.GET)
	public ResponseEntity<String> checkedLazyTree(
			@PathVariable("ownerId") String ownerId, 
			@PathVariable("ownerType") int ownerType){
		
		try {
			// The owner's menu resources are converted to a list of maps, with false passed as is,
			// then serialized as a JSON array; ownerType binds from the path as an int, so a
			// non-numeric segment fails before this method runs.
			List<Map<String, Object>> jsonList = resourceService.setResourceToMap(
					permissionService.getMenuResourceByOwner(ownerId, ownerType), false);
			
		    return new ResponseEntity<String>(new JSONArray(jsonList).toString(), 
		    		HttpStatus.OK);
			
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("用户菜单权限树加载出错", e);
			return new ResponseEntity<String>(
					"", HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * 获取制定权限持有人的树结构
	 * 
	 * @param resourceId
	 * @return ResponseEntity<String>
	 */
	@RequestMapping(value="owner/{resourceId}" ,method=RequestMethod.GET)
	public ResponseEntity<String> ownerList(
			@PathVariable("resourceId") String resourceId){
		
		try {
			Staff staff = AuthInfoUtil.getStaff();
			// Same lookup as staff/{staffId}/{resourceId} below, but the staff argument is the
			// logged-in user.
			List<Map<String, Object>> result = permissionService.getOwnerByMenuResourceId(resourceId, staff);
			
		    return new ResponseEntity<String>(new JSONArray(result).toString(), 
		    		HttpStatus.OK);
			
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("用户菜单权限树加载出错", e);
			return new ResponseEntity<String>(
					"", HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
	
	/**
	 * 获取制定权限持有人的树结构
	 * 
	 * @param resourceId
	 * @param staffId
	 * @return ResponseEntity<String>
	 */
	@RequestMapping(value="staff/{staffId}/{resourceId}" ,method=RequestMethod.GET)
	public ResponseEntity<String> ownerList(
			@PathVariable("resourceId") String resourceId,
			@PathVariable("staffId") String staffId){
		
		try {
			// The staff is read straight through baseDao by the path ID rather than through
			// StaffService; the path lists staffId before resourceId while the parameters list
			// resourceId first, and Spring matches them by name.
			Staff staff = baseDao.get(Staff.class, staffId);
			List<Map<String, Object>> result = permissionService.getOwnerByMenuResourceId(resourceId, staff);
			
		    return new ResponseEntity<String>(new JSONArray(result).toString(), 
		    		HttpStatus.OK);
			
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("用户菜单权限树加载出错", e);
			return new ResponseEntity<String>(
					"", HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * 权限持有人树
	 * 
	 * @param resourceId  资源ID
	 * @return
	 */
	@RequestMapping(value="staff/{resourceId}"  ,method=RequestMethod.GET)
	public ResponseEntity<String> staffTree(
			@PathVariable("resourceId")String resourceId){
		
		try {
			List<Staff> result = permissionService.getStaffByResourceId(resourceId);
			
			// Only id, name and icon of each staff member are serialized.
			String result2Json = new AliJSONUtil().toJson(result,
					new String[]{"id","name","icon"},true);
            return new ResponseEntity<String>(result2Json, HttpStatus.OK);
            
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("权限持有人加载异常", e);
            return new ResponseEntity<String>("", HttpStatus.INTERNAL_SERVER_ERROR);
        }
	}
	
	
	
	/**
	 * 增加一条或多条新增的菜单权限信息
	 * 
	 * @param ownerId
	 * @param ownerType
	 * @param menuIds
	 * @return ResponseEntity<String>
	 */
	@RequestMapping(method = RequestMethod.POST)
	public ResponseEntity<String> add(@RequestParam(value = "ownerId", required = false) String ownerId,
			@RequestParam(value = "ownerType", required = false) Integer ownerType,
			@RequestParam(value = "menuIds", required = false) String[] menuIds) {
		try {
			// All three parameters are optional and go to the service unchecked here, so any null
			// or empty handling rests with saveMenuPermission.
			permissionService.saveMenuPermission(ownerId, ownerType, menuIds);
			return new ResponseEntity<String>(
					"{\"statusCode\":\"1000\",\"errorMessage\":\"执行成功\"}",
					HttpStatus.OK);
		} catch (Exception e) {
			JSONObject jsonObject = new JSONObject();
			// Unlike the read endpoints, a failure here returns a JSON body holding the HttpStatus
			// constant and the exception text.
			jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR)
					.put("errorMessage", e.toString());
			LoggerBox.EXCEPTION_LOGGER.record("增加操作出现错误。", e);
			return new ResponseEntity<String>(jsonObject.toString(),
					HttpStatus.INTERNAL_SERVER_ERROR);
		}

	}
}
