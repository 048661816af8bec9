/*
 * REST endpoints under /rest/resource/permission that grant, list and revoke resource permissions
 * held by an owner, and build the owner tree for one resource. The delete Javadoc's ownerType
 * codes (0 staff, 1 role, 2 department) match the staff query below. Handlers either delegate to
 * ResourcePermissionService or query the inherited baseDao with HQL, and return a hand-built JSON
 * string in a ResponseEntity. Exceptions are caught in each handler, logged through LoggerBox and
 * answered with HTTP 500. Rejected input instead gets HTTP 200 with a statusCode such as 1001 or
 * 1003 in the body.
 */
package bap.pp.strongbox.permission.controller;

import bap.core.controller.BaseController;
import bap.core.ct.CTProcesser;
import bap.core.ct.WhereStatementWrapper;
import bap.core.formbean.Page;
import bap.core.logger.LoggerBox;
import bap.pp.core.department.service.DepartmentService;
import bap.pp.core.role.service.RoleService;
import bap.pp.core.staff.domain.Staff;
import bap.pp.core.staff.service.StaffService;
import bap.pp.strongbox.permission.domain.ResourcePermission;
import bap.pp.strongbox.permission.service.ResourcePermissionService;
import bap.pp.util.CommonUtil;
import bap.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.exception.ConstraintViolationException;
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

@Controller
@RequestMapping(value = "/rest/resource/permission")
public class ResourcePermissionRESTController extends BaseController {

    @Autowired
    private ResourcePermissionService permissionService;
    @Autowired
    private StaffService staffService;
    @Autowired
    private RoleService roleService;
    @Autowired
    private DepartmentService deptService;

    /**
     * Saves only when ownerId is non-empty and at least one resourceId is given; ownerType is
     * optional and passed on even when null. Success answers statusCode 1000, and missing input
     * answers 1001, both with HTTP 200.
     */
    @RequestMapping(method = RequestMethod.POST)
    public ResponseEntity<String> add(@RequestParam(value = "ownerId", required = false) String ownerId, @RequestParam(value = "ownerType", required = false) Integer ownerType,
                                      @RequestParam(value = "resourceIds", required = false) String[] resourceIds) {
        try {
            if (resourceIds != null && resourceIds.length > 0 && StringUtil.isNotEmpty(ownerId)) {
                permissionService.saveResourcePermissions(ownerId, ownerType, resourceIds);
                return new ResponseEntity<String>("{\"statusCode\":\"1000\",\"errorMessage\":\"执行成功\"}", HttpStatus.OK);
            } else
                return new ResponseEntity<String>("{\"statusCode\":\"1001\",\"errorMessage\":\"执行异常\"}", HttpStatus.OK);

        } catch (Exception e) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.toString());
            LoggerBox.EXCEPTION_LOGGER.record("资源权限赋值操作出现错误。", e);
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Lists one owner's permissions page by page, restricted to resourceType=1.
     * Page.searchCondition arrives as the client's filter and is replaced by the full where
     * clause.
     */
    @RequestMapping(value = "/owner/{ownerId}/{ownerType}", method = RequestMethod.GET)
    public ResponseEntity<String> ownerListData(Page page, @PathVariable("ownerId") String ownerId, @PathVariable("ownerType") int ownerType) {
        try {
            // No base parameters go in, so the wrapper's params come only from the client filter,
            // and the owner values are put in front of them below.
            WhereStatementWrapper statementWrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition, " ownerType=? and ownerId=? and resourceType=1 ", new Object[0]);
            page.searchCondition = statementWrapper.getStatement();
            Object[] params = statementWrapper.getParams();
            // Places ownerType in the first slot and ownerId in the second, matching the base
            // clause, then copies the filter params after them. Example: a filter with 2 params
            // gives [ownerType, ownerId, p0, p1].
            Object[] resultParams = new Object[params.length + 2];
            resultParams[1] = ownerId;
            resultParams[0] = ownerType;
            for (int i = 2; i < resultParams.length; i++) {
                resultParams[i] = params[i - 2];
            }
            // The count runs first; when it is 0 the paging query is skipped and page.data stays
            // as it arrived.
            page.total = baseDao.getCountByHql("select count(*) from ResourcePermission " + page.getSearchCondition(), resultParams);
            if (page.total > 0) {
                List<ResourcePermission> permissionList = baseDao.pageByHql("from ResourcePermission permission " + page.getSearchCondition(),
                        page.page, page.pageSize, resultParams);
                if (permissionList != null && permissionList.size() > 0) {
                    page.data = permissionService.toPermissionMaps(permissionList);
                }
            }
            return new ResponseEntity<String>(page.toJSONString(), HttpStatus.OK);
        } catch (Exception e) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.toString());
            LoggerBox.EXCEPTION_LOGGER.record("取得分页数据出错", e);
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Lists the permissions that apply to a staff member: rows owned by the staff (ownerType 0),
     * by any of the staff's roles (1), or by the staff's own department or any parent department
     * (2). Only rows with resource.type=1 and resourceType=1 are kept.
     */
    @RequestMapping(value = "/owner/{staffId}", method = RequestMethod.GET)
    public ResponseEntity<String> ownerListData(Page page, @PathVariable("staffId") String staffId) {
        try {
            List<ResourcePermission> permissionList = new ArrayList<ResourcePermission>();
            List<String> roleList = roleService.getIdListByStaffId(staffId);
            Staff staff = staffService.get(staffId);
            List<String> pDeptIds = deptService.getParentIds(staff.getDepartmentId());//上级所有部门列表
            pDeptIds.add(staff.getDepartmentId());//把自身部门放进部门集合里
            // Values go in placeholder order: staff id, then role ids, then department ids.
            // Example: 2 roles and a department with 2 parents give 6 values for ownerId=?,
            // in(?,?) and in(?,?,?).
            List paramArr = new ArrayList<String>();
            paramArr.add(staff.getId());
            paramArr.addAll(roleList);
            paramArr.addAll(pDeptIds);
            // With no roles the role clause is left out, so the placeholders still line up with
            // paramArr, which then holds only the staff id and department ids.
            if (roleList != null && roleList.size() > 0) {
                String[] roleIds = new String[roleList.size()];
                roleList.toArray(roleIds);
                // CommonUtil.getSqlStr receives each list's size, so its in-list text is sized to
                // match the ids in paramArr.
                String inHql = CommonUtil.getSqlStr(roleIds.length);
                String initWhere = " resource.type=1 and resourceType=1 and ((ownerType=0 and ownerId=?) or (ownerType=1 and ownerId in("
                        + inHql + ")) or (ownerType=2 and ownerId in ("
                        + CommonUtil.getSqlStr(pDeptIds.size()) + ")))";
                WhereStatementWrapper statementWrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition, initWhere, paramArr.toArray());
                page.searchCondition = statementWrapper.getStatement();
                Object[] params = statementWrapper.getParams();
                page.total = baseDao.getCountByHql("select count(*) from ResourcePermission " + page.searchCondition, params);
                if (page.total > 0) {
                    permissionList = baseDao.pageByHql("from ResourcePermission " + page.searchCondition, page.page, page.pageSize, params);
                }
            } else {
                String initWhere = "  resource.type=1 and resourceType=1 and ((ownerType=0 and ownerId=?) or (ownerType=2 and ownerId in("
                        + CommonUtil.getSqlStr(pDeptIds.size()) + ")))";
                WhereStatementWrapper statementWrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition, initWhere, paramArr.toArray());
                page.searchCondition = statementWrapper.getStatement();
                Object[] params = statementWrapper.getParams();
                page.total = baseDao.getCountByHql("select count(*) from ResourcePermission " + page.searchCondition, params);
                if (page.total > 0) {
                    permissionList = baseDao.pageByHql("from ResourcePermission " + page.searchCondition, page.page, page.pageSize, params);
                }
            }
            // permissionList starts as an empty list, so page.data is set even when nothing
            // matched. The other list endpoint leaves page.data untouched in that case.
            page.data = permissionService.toPermissionMaps(permissionList);
            return new ResponseEntity<String>(page.toJSONString(), HttpStatus.OK);
        } catch (Exception e) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.toString());
            LoggerBox.EXCEPTION_LOGGER.record("取得分页数据出错", e);
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Returns the owner's permissions as a JSON array. With none found, the body is the empty
     * object {}, not [], so callers must accept both shapes.
     */
    @RequestMapping(value = "/{ownerId}/{ownerType}", method = RequestMethod.GET)
    public ResponseEntity<String> get(@PathVariable("ownerId") String ownerId, @PathVariable("ownerType") int ownerType) {
        try {
            List<ResourcePermission> permissionList = permissionService.getPermissionsByOwner(ownerId, ownerType, 1);
            if (permissionList != null && permissionList.size() > 0) {
                String json = new JSONArray(permissionService.toPermissionMaps(permissionList)).toString();
                return new ResponseEntity<String>(json, HttpStatus.OK);
            } else
                return new ResponseEntity<String>("{}", HttpStatus.OK);
        } catch (Exception e) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.getMessage());
            LoggerBox.EXCEPTION_LOGGER.record("取得资源权限数据出错。", e);
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 拥有者的资源权限删除
     * @param resourceIds 多选中的id
     * @param ownerId 拥有者id（角色、部门、人员）
     * @param ownerType 拥有者类型（1:角色、2:部门、0:人员）
     */
    @RequestMapping(value = "/{ownerId}/{ownerType}/{resourceIds}", method = RequestMethod.DELETE)
    public ResponseEntity<String> delete(@PathVariable("resourceIds") String[] resourceIds, @PathVariable("ownerId") String ownerId,
                                         @PathVariable(value = "ownerType") int ownerType) {
        // The error body is built before the try so the catch block only has to fill in
        // errorMessage.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR);
        jsonObject.put("errorMessage", "");
        try {
            if (resourceIds != null && resourceIds.length > 0) {
                permissionService.removeResourcePermissions(ownerId, ownerType, resourceIds);
                return new ResponseEntity<String>("{\"statusCode\":\"1000\",\"errorMessage\":\"执行成功\"}", HttpStatus.OK);
            } else {
                // An empty resource id list is treated as missing data: statusCode 1003 with HTTP
                // 200.
                return new ResponseEntity<String>("{\"statusCode\":\"1003\",\"errorMessage\":\"对象或数据不存在\"}", HttpStatus.OK);
            }

        } catch (Exception e) {
            // Only the direct cause is checked. When it is a Hibernate constraint violation, the
            // client gets the fixed text "ConstraintViolation" instead of the exception text.
            if (e.getCause() instanceof ConstraintViolationException) {
                jsonObject.put("errorMessage", "ConstraintViolation");
            } else {
                jsonObject.put("errorMessage", e.toString());
            }
            LoggerBox.EXCEPTION_LOGGER.record("删除操作出现错误。", e);
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
        }

    }

    /**
     * 根据资源权限加载、拥有者管理树
     * @param resourceId 资源Id
     */
    @RequestMapping(value = "ownerSrcTree/{staffId}/{resourceId}", method = RequestMethod.GET)
    public ResponseEntity<String> getOwnerSrc(@PathVariable("staffId") String staffId, @PathVariable("resourceId") String resourceId) {
        try {
            // Returns, as a JSON array, the owners that ResourcePermissionService finds for
            // resourceId, given this staff member. On failure the body is an empty string rather
            // than the JSON error object the other handlers send.
            Staff staff = staffService.get(staffId);
            String json = new JSONArray(permissionService.getPermissionOwners(resourceId, staff)).toString();
            return new ResponseEntity<String>(json, HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("菜单管理树加载出错", e);
            return new ResponseEntity<String>("", HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

}
