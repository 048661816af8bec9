/*
 * Serves the REST endpoints under /rest/menu/permission for menu permission trees, the owners and
 * holders of a resource, and saving an owner's menu permissions. Each handler resolves a staff
 * member or ids, calls the resource, permission or staff service, and returns the result as a JSON
 * string. Every read handler follows the same pattern: build the JSON inside a try block, and on
 * any exception log it and answer HTTP 500 with an empty body. Handlers share no state beyond the
 * injected services.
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

import org.json.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 功能：菜单权限控制类
 */
@Controller
@RequestMapping("/rest/menu/permission")
public class ClientPermissionController extends BaseController {

    /**
     * Supplies owner menus, resource owners, resource holders, and the save of menu permissions.
     */
    @Autowired
    private ResourcePermissionService permissionService;
    @Autowired
    private ResourceService resourceService;
    @Autowired
    private StaffService staffService;

    /**
     * 获取登录用户菜单权限树
     */
    @RequestMapping(value = "permissionTree", method = RequestMethod.POST)
    public ResponseEntity<String> permissionTree(
            @RequestParam(value = "menuName", required = false) String menuName) {
        // The initial empty value is never returned, because the try block either overwrites it or
        // returns early from the catch.
        String json = "";
        try {
            // The tree is built for the staff member taken from the current authentication
            // context, so the client cannot choose whose tree it gets.
            Staff currentStaff = AuthInfoUtil.getStaff();
            json = resourceService.getStaffTreeJson(currentStaff,menuName);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("登录用户菜单权限树加载出错", e);
            // On failure the body is empty rather than a JSON error object, so callers must check
            // the status code before parsing.
            return new ResponseEntity<>("", HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<>(json, HttpStatus.OK);
    }

    /**
     * 获取指定用户菜单权限树
     */
    @RequestMapping(value = "permissionTree/{staffId}", method = RequestMethod.GET)
    public ResponseEntity<String> permissionTreeByStaff(
            @PathVariable("staffId") String staffId,
            @RequestParam(value = "menuName", required = false) String menuName) {
        String json = "";
        try {
            // The staff member is loaded by the path id through StaffService, and the same tree
            // builder as the POST endpoint then uses it.
            Staff staff = staffService.get(staffId);
            json = resourceService.getStaffTreeJson(staff,menuName);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("用户菜单权限树加载出错", e);
            return new ResponseEntity<>("", HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<>(json, HttpStatus.OK);
    }
    /**
     * 加载已经正选的项目
     */
    @RequestMapping(value = "checkedLazyTree/{ownerId}/{ownerType}", method = RequestMethod.GET)
    public  ResponseEntity<String> checkedLazyTree(@PathVariable("ownerId") String ownerId,@PathVariable("ownerType") int ownerType) {
        String json = "";
        try {
            //已拥有的树
            List defaultMenuTree=permissionService.getMenusByOwner(ownerId,ownerType);
            //创建待用户选择的树
            List userTree=resourceService.toTreeNodes(defaultMenuTree,false);
            // org.json wraps each list element when building the array, so the JSON reflects
            // whatever node objects toTreeNodes returns.
            json=new JSONArray(userTree).toString();
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("用户菜单权限树加载出错", e);
            return new ResponseEntity<>("", HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<>(json, HttpStatus.OK);
    }

    /**
     * 获取登录用户有权限下发的资源的所有者
     */
    @RequestMapping(value = "owner/{resourceId}", method = RequestMethod.GET)
    public ResponseEntity<String> findOwners(@PathVariable("resourceId") String resourceId) {
        String json = "";
        try {
            Staff staff=AuthInfoUtil.getStaff();
            // Owners are filtered for the logged-in staff member, matching the endpoint's purpose
            // of listing owners that this user may grant the resource to.
            List owners = permissionService.getPermissionOwners(resourceId,staff);
            json = new JSONArray(owners).toString();
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("用户菜单权限树加载出错", e);
            return new ResponseEntity<>("", HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<>(json, HttpStatus.OK);
    }

    /**
     * 获取指定用户有权限下发的资源的所有者
     */
    @RequestMapping(value = "staff/{staffId}/{resourceId}", method = RequestMethod.GET)
    public ResponseEntity<String> staffResourcePermission(@PathVariable("resourceId") String resourceId,
    		@PathVariable("staffId") String staffId) {
        String json = "";
        try {
            // Unlike permissionTreeByStaff, the staff member is read directly through baseDao by
            // id instead of through StaffService.
            Staff staff = baseDao.get(Staff.class, staffId);
            List owners = permissionService.getPermissionOwners(resourceId,staff);
            json = new JSONArray(owners).toString();
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("用户菜单权限树加载出错", e);
            return new ResponseEntity<>("", HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<>(json, HttpStatus.OK);
    }

    /**
     * 获取特定资源的 用户列表
     */
    @RequestMapping(value = "staff/{resourceId}", method = RequestMethod.GET)
    public ResponseEntity<String> resourceHolders(@PathVariable("resourceId") String resourceId,
    		@RequestParam(value = "staffName", required = false) String staffName) {
        String json = "";
        try {
            List staffs = permissionService.getStaffsByResource(resourceId,staffName);
            AliJSONUtil jsonUtil = new AliJSONUtil();
            // Only the id, name and icon properties of each staff object are written to the JSON,
            // which keeps other staff fields out of the response.
            json = jsonUtil.toJson(staffs,new String[]{"id","name","icon"},true);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("权限持有人加载异常", e);
            return new ResponseEntity<>("", HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<>(json, HttpStatus.OK);
    }
    
    /**
     * 关联 所有者的菜单权限
     */
    @RequestMapping(method = RequestMethod.POST)
    public ResponseEntity<String> addPermissions(@RequestParam(value = "ownerId",required=false) String ownerId,
    		@RequestParam(value = "ownerType",required=false) Integer ownerType,
    		@RequestParam(value = "menuIds",required=false) String[] menuIds) {
        try {
        	// All three parameters are optional, and any missing ones reach the service unchanged
        	// as null.
        	permissionService.saveMenuPermissions(ownerId,ownerType,menuIds);
            // Success and failure return fixed JSON literals with codes 1000 and 1001, and failure
            // also sets HTTP 500.
            return new ResponseEntity<>("{\"code\":\"1000\",\"msg\":\"执行成功\"}", HttpStatus.OK);
        } catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("增加操作出现错误。", e);
			return new ResponseEntity<>("{\"code\":\"1001\",\"msg\":\"执行异常\"}", HttpStatus.INTERNAL_SERVER_ERROR);
		}
    }
}
