/*
 * Serves menu-permission data as REST endpoints that return JSON strings. Each handler finds the
 * staff member it needs, either the logged-in one from AuthInfoUtil or one looked up by id, and
 * hands the work to ResourceService or ResourcePermissionService. Read handlers turn returned
 * lists into JSON with org.json's JSONArray or AliJSONUtil, and the only write handler passes
 * owner and menu ids to saveMenuPermissions. Every handler catches any exception, records it
 * through LoggerBox and answers 500, with an empty body for reads and the RUNTIME_EXCEPTION
 * message for the save.
 */
package bap.pp.strongbox.permission.controller;

import bap.core.controller.BaseController;
import bap.core.logger.LoggerBox;
import bap.pp.common.service.ExceptionMessage;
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
 * 功能：菜单权限控制器
 */
@Controller
@RequestMapping("/rest/system/menu/permission")
public class MenuPermissionController extends BaseController {

    /**
     * Owner-based permission service, used for menu lookups by owner, resource owners, resource
     * staff and saving menu permissions.
     */
    @Autowired
    private ResourcePermissionService permissionService;
    @Autowired
    private ResourceService resourceService;

    @Autowired
    private StaffService staffService;

    /**
     * Uses POST even though it only reads; menuName is optional and is passed on as null when
     * absent, leaving any filtering to getStaffTreeJson.
     */
    @RequestMapping(value = "permissionTree", method = RequestMethod.POST)
    public ResponseEntity<String> getPermissionTree(
            @RequestParam(value = "menuName", required = false) String menuName) {
        try {
            // The tree is built for whoever is logged in, so the result differs per session for
            // the same request.
            Staff staff = AuthInfoUtil.getStaff();
            String result = resourceService.getStaffTreeJson(staff, menuName);

            return new ResponseEntity<String>(result, HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("登录用户菜单权限树加载出错", e);
            // An empty body with status 500 lets the client tell a failure apart from a tree that
            // is simply empty.
            return new ResponseEntity<String>("", HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * The optional id parameter is bound to parentId, which stays null when the client omits it,
     * as on the first expand.
     */
    @RequestMapping(value = "permissionLazyTree", method = RequestMethod.GET)
    public ResponseEntity<String> getPermissionLazyTree(
            @RequestParam(value = "id", required = false) String parentId) {
        try {
            Staff staff = AuthInfoUtil.getStaff();
            String result = resourceService.getPermissionLazyTree(staff, parentId);

            return new ResponseEntity<String>(result, HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("登录用户菜单权限懒加载树加载出错", e);
            return new ResponseEntity<String>("", HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Same tree as permissionTree, but for the staff member named in the path rather than the
     * logged-in one.
     */
    @RequestMapping(value = "permissionTree/{staffId}", method = RequestMethod.GET)
    public ResponseEntity<String> getStaffPermissionTree(
            @PathVariable("staffId") String staffId,
            @RequestParam(value = "menuName", required = false) String menuName) {
        try {
            Staff staff = staffService.get(staffId);
            String result = resourceService.getStaffTreeJson(staff, menuName);

            return new ResponseEntity<String>(result, HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("用户菜单权限树加载出错", e);
            return new ResponseEntity<String>("", HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * ownerType is bound as an int, so a non-numeric path segment fails Spring's binding before
     * this method runs and this method's catch never sees it.
     */
    @RequestMapping(value = "checkedLazyTree/{ownerId}/{ownerType}", method = RequestMethod.GET)
    public ResponseEntity<String> getCheckedLazyTree(@PathVariable("ownerId") String ownerId,
                                                     @PathVariable("ownerType") int ownerType) {
        try {
            // Menus held by the owner are turned into tree nodes, and the false flag is passed
            // through unchanged.
            List result = resourceService.toTreeNodes(permissionService.getMenusByOwner(ownerId, ownerType),
                    false);

            // The raw List is wrapped in a JSONArray, so the JSON shape depends on the element
            // types toTreeNodes returns.
            String json = new JSONArray(result).toString();
            return new ResponseEntity<String>(json, HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("用户菜单权限树加载出错", e);
            return new ResponseEntity<String>("", HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "owner/{resourceId}", method = RequestMethod.GET)
    public ResponseEntity<String> getOwnerList(@PathVariable("resourceId") String resourceId) {
        try {
            Staff staff = AuthInfoUtil.getStaff();
            // Owners of the resource are looked up in the context of the logged-in staff member.
            List owners = permissionService.getPermissionOwners(resourceId, staff);
            String json = new JSONArray(owners).toString();
            return new ResponseEntity<String>(json, HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("用户菜单权限树加载出错", e);
            return new ResponseEntity<String>("", HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * The path names staffId before resourceId while the parameters are declared the other way
     * round; binding is by name, so the order has no effect.
     */
    @RequestMapping(value = "staff/{staffId}/{resourceId}", method = RequestMethod.GET)
    public ResponseEntity<String> getStaffResourcePermissions(
            @PathVariable("resourceId") String resourceId, @PathVariable("staffId") String staffId) {
        try {
            // The staff member is loaded through the inherited baseDao by class and id, not
            // through staffService.
            Staff staff = baseDao.get(Staff.class, staffId);
            List owners = permissionService.getPermissionOwners(resourceId,
                    staff);
            String json = new JSONArray(owners).toString();
            return new ResponseEntity<String>(json, HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("用户菜单权限树加载出错", e);
            return new ResponseEntity<String>("", HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "staff/{resourceId}", method = RequestMethod.GET)
    public ResponseEntity<String> getResourceStaffs(@PathVariable("resourceId") String resourceId,
                                                    @RequestParam(value = "staffName", required = false) String staffName) {
        try {
            List staffs = permissionService.getStaffsByResource(resourceId, staffName);
            // Only id, name and icon are written for each staff entry, so other fields never reach
            // the client.
            String json = new AliJSONUtil().toJson(staffs, new String[]{"id", "name",
                    "icon"}, true);
            return new ResponseEntity<String>(json, HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("权限持有人加载异常", e);
            return new ResponseEntity<String>("", HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Posting to the base path saves permissions; all three parameters are optional, so nulls can
     * reach saveMenuPermissions.
     */
    @RequestMapping(method = RequestMethod.POST)
    public ResponseEntity<String> addPermissions(
            @RequestParam(value = "ownerId", required = false) String ownerId,
            @RequestParam(value = "ownerType", required = false) Integer ownerType,
            @RequestParam(value = "menuIds", required = false) String[] menuIds) {
        try {
            permissionService.saveMenuPermissions(ownerId, ownerType, menuIds);
            return new ResponseEntity<String>(ExceptionMessage.SUCCESS, HttpStatus.OK);
        } catch (Exception ex) {
            LoggerBox.EXCEPTION_LOGGER.record("增加操作出现错误。", ex);
            return new ResponseEntity<String>(ExceptionMessage.RUNTIME_EXCEPTION, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
}
