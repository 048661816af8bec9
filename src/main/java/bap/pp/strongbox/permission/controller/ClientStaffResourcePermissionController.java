/*
 * Exposes REST endpoints that grant, list and revoke resource permissions held by an owner, and
 * that answer which resources a staff member can reach and who holds a resource. Owners are told
 * apart by an integer type; the staff query uses 0 with the staff id, 1 with role ids and 2 with
 * department ids. Writes, owner lookups and entity-to-map conversion go through
 * ResourcePermissionService, while paged and set queries run HQL on ClientStaffResourcePermission
 * through the inherited baseDao, with CTProcesser merging the client's search condition into a
 * fixed owner filter. Every handler catches any exception, logs it through LoggerBox and answers
 * HTTP 500.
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
import bap.pp.strongbox.permission.service.ResourcePermissionService;
import bap.pp.util.CommonUtil;
import bap.util.StringUtil;
import bap.util.json.AliJSONUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.exception.ConstraintViolationException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("rest/system/client/staff/permission")
public class ClientStaffResourcePermissionController extends BaseController {
    /**
     * Shared by several handlers for saving, removing and reading permissions and for turning
     * permission entities into maps before they are serialized.
     */
    @Autowired
    private ResourcePermissionService permissionService;
    @Autowired
    private StaffService staffService;

    @Autowired
    private RoleService roleService;
    @Autowired
    private DepartmentService departmentService;

    /**
     * 保存资源权限数据
     *
     * @param ownerId     主体标识
     * @param ownerType   主体类型
     * @param resourceIds 资源标识
     * @return ResponseEntity<String>
     */
    @RequestMapping(method = RequestMethod.POST)
    public ResponseEntity<String> saveOwnerResources(@RequestParam(value = "ownerId", required = false) String ownerId,
                                                     @RequestParam(value = "ownerType", required = false) Integer ownerType,
                                                     @RequestParam(value = "resourceIds", required = false) String[] resourceIds) {
        try {
            // All three parameters are optional, so this guard is what rejects a missing owner id
            // or an empty id list, answering code 1001 with status 500; ownerType can still reach
            // the service as null.
            if (resourceIds != null && resourceIds.length > 0 && StringUtil.isNotEmpty(ownerId)) {
                permissionService.saveResourcePermissions(ownerId, ownerType, resourceIds);
                return new ResponseEntity<>("{\"code\":\"1000\",\"msg\":\"执行成功\"}", HttpStatus.OK);
            } else {
                return new ResponseEntity<>("{\"code\":\"1001\",\"msg\":\"执行异常\"}", HttpStatus.INTERNAL_SERVER_ERROR);
            }
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("资源权限赋值操作出现错误。", e);
            return new ResponseEntity<>("{\"code\":\"1001\",\"msg\":\"执行异常\"}", HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 查询主体资源授权情况
     *
     * @param page      分页管理
     * @param ownerId   主体标识
     * @param ownerType 主体类型
     * @return ResponseEntity<String>
     */
    @RequestMapping(value = "/owner/{ownerId}/{ownerType}", method = RequestMethod.GET)
    public ResponseEntity<String> pageOwnerResources(Page page, @PathVariable("ownerId") String ownerId, @PathVariable("ownerType") int ownerType) {
        try {
            // CT构建后的查询
            WhereStatementWrapper wrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition, " ownerType=? and ownerId=? ", new Object[0]);
            page.searchCondition = wrapper.getStatement();
            Object[] params = wrapper.getParams();
            // The owner values are put ahead of the wrapper's parameters, so this relies on the
            // fixed ownerType=? and ownerId=? placeholders coming first in the merged statement;
            // for example wrapper parameters [x] become [ownerType, ownerId, x].
            Object[] queryParam = new Object[params.length + 2];
            queryParam[0] = ownerType;
            queryParam[1] = ownerId;
            for (int i = 2; i < queryParam.length; i++) {
                queryParam[i] = params[i - 2];
            }
            // Counting first sets page.total and lets the page query be skipped when nothing
            // matches.
            String hql = "select count(*) from ClientStaffResourcePermission " + page.getSearchCondition();
            page.total = baseDao.getCountByHql(hql, queryParam);
            if (page.total.intValue() > 0) {
                hql = "from ClientStaffResourcePermission permission " + page.getSearchCondition();
                // Fetches only the requested slice using page.page and page.pageSize with the same
                // parameters as the count, so both queries see the same filter.
                List list = baseDao.pageByHql(hql, page.page, page.pageSize, queryParam);
                if (!CollectionUtils.isEmpty(list)) {
                    // When the slice is empty, page.data keeps whatever the bound Page already
                    // held.
                    page.data = permissionService.toPermissionMaps(list);
                }
            }
            return new ResponseEntity<>(page.toJSONString(), HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("取得分页数据出错", e);
            return new ResponseEntity<>("{\"code\":\"1001\",\"msg\":\"执行异常\"}", HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 查询人员上的资源权限
     *
     * @param page    分页管理
     * @param staffId 人员标识
     * @return ResponseEntity<String>
     */
    @RequestMapping(value = "/owner/{staffId}", method = RequestMethod.GET)
    public ResponseEntity<String> pageStaffResources(Page page, @PathVariable("staffId") String staffId) {
        try {
            // 授权集合
            Set resourceSet = new HashSet();
            List roleIds = roleService.getIdListByStaffId(staffId);

            // 人员本身以及所属部门授权查询
            Staff staff = staffService.get(staffId);
            // The department list covers the staff member's department and its parents. A staff id
            // that loads nothing fails here and ends in the 1001 response.
            List departmentIds = departmentService.getParentIds(staff.getDepartmentId());
            departmentIds.add(staff.getDepartmentId());
            // Parameter order is staff id, then role ids, then department ids, matching the order
            // of the owner clauses below. With 2 roles and 3 departments this gives 6 values, and
            // getSqlStr is given the sizes 2 and 3 for the two in lists.
            List params = new ArrayList();
            params.add(staff.getId());
            params.addAll(roleIds);
            params.addAll(departmentIds);

            // 有角色赋权的情况下
            if (!CollectionUtils.isEmpty(roleIds)) {
                String[] roleIdArray = new String[roleIds.size()];
                roleIds.toArray(roleIdArray);
                String roleIdStr = CommonUtil.getSqlStr(roleIdArray.length);
                String orCondition = " ((ownerType=0 and ownerId=?) or (ownerType=1 and ownerId in(" + roleIdStr + ")) " +
                        "or (ownerType=2 and ownerId in (" + CommonUtil.getSqlStr(departmentIds.size()) + ")))";
                // CT构建后的查询
                WhereStatementWrapper wrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition, orCondition, params.toArray());
                page.searchCondition = wrapper.getStatement();
                Object[] queryParam = wrapper.getParams();
                String hql = "select count(*) from ClientStaffResourcePermission " + page.searchCondition;
                // Only resource ids are read here; the Resource entities are loaded once after
                // both branches.
                if (baseDao.getCountByHql(hql, queryParam) > 0) {
                    resourceSet.addAll(baseDao.findByHql("select resourceId from ClientStaffResourcePermission " + page.searchCondition, queryParam));
                }
            } else {
                // 无角色赋权的情况下
                String orCondition = "  ((ownerType=0 and ownerId=?) or (ownerType=2 and ownerId in(" + CommonUtil.getSqlStr(departmentIds.size()) + ")))";
                // CT构建后的查询
                WhereStatementWrapper wrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition, orCondition, params.toArray());
                page.searchCondition = wrapper.getStatement();
                Object[] queryParam = wrapper.getParams();
                String hql = "select count(*) from ClientStaffResourcePermission " + page.searchCondition;
                if (baseDao.getCountByHql(hql, queryParam) > 0) {
                    resourceSet.addAll(baseDao.findByHql("select resourceId from ClientStaffResourcePermission " + page.searchCondition, queryParam));
                }
            }

            if (!CollectionUtils.isEmpty(resourceSet)) {
                // The collected ids load Resource entities in one query. page.page and
                // page.pageSize are not applied here, so the whole set is returned and total is
                // its size.
                page.data = baseDao.findByHql("from Resource where id in(" + CommonUtil.getSqlStr(resourceSet.size()) + ")", resourceSet.toArray());
                page.total = resourceSet.size();
            } else {
                // Nothing matched, so total is zero and data is left as bound.
                page.total = 0;
            }
            return new ResponseEntity<>(page.toJSONString(), HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("取得分页数据出错", e);
            return new ResponseEntity<>("{\"code\":\"1001\",\"msg\":\"执行异常\"}", HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 查询主体资源授权情况，返回选定的资源的树型结构数据
     *
     * @param ownerId   主体标识
     * @param ownerType 主体类型
     * @return ResponseEntity<String>
     */
    @RequestMapping(value = "/{ownerId}/{ownerType}", method = RequestMethod.GET)
    public ResponseEntity<String> listOwnerPermissions(@PathVariable("ownerId") String ownerId, @PathVariable("ownerType") int ownerType) {
        try {
            // The third argument 1 is passed to the service as it stands.
            List list = permissionService.getPermissionsByOwner(ownerId, ownerType, 1);
            if (!CollectionUtils.isEmpty(list)) {
                return new ResponseEntity<>(new JSONArray(permissionService.toPermissionMaps(list)).toString(), HttpStatus.OK);
            }
            // An empty result is answered with an empty JSON object, while a non-empty result is a
            // JSON array, so callers see two shapes.
            return new ResponseEntity<>(new JSONObject().toString(), HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("取得资源权限数据出错。", e);
            return new ResponseEntity<>("{\"code\":\"1001\",\"msg\":\"执行异常\"}", HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 解除主体指定资源
     *
     * @param ownerId     主体标识
     * @param ownerType   主体类型
     * @param resourceIds 资源标识
     * @return ResponseEntity<String>
     */
    @RequestMapping(value = "/{ownerId}/{ownerType}/{resourceIds}", method = RequestMethod.DELETE)
    public ResponseEntity<String> deleteOwnerResources(@PathVariable("resourceIds") String[] resourceIds, @PathVariable("ownerId") String ownerId, @PathVariable("ownerType") int ownerType) {
        try {
            // Spring splits a comma-separated path segment into the array, so "a,b" removes two
            // resources; an empty array answers code 1003.
            if (resourceIds != null && resourceIds.length > 0) {
                permissionService.removeResourcePermissions(ownerId, ownerType, resourceIds);
                return new ResponseEntity<>("{\"code\":\"1000\",\"msg\":\"执行成功\"}", HttpStatus.OK);
            } else {
                return new ResponseEntity<>("{\"code\":\"1003\",\"msg\":\"对象或数据不存在\"}", HttpStatus.INTERNAL_SERVER_ERROR);
            }
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("删除操作出现错误。", e);
            // Only the immediate cause is checked for Hibernate's ConstraintViolationException; a
            // deeper cause falls through to code 1001.
            if (e.getCause() instanceof ConstraintViolationException) {
                return new ResponseEntity<>("{\"code\":\"1002\",\"msg\":\"违反唯一约束\"}", HttpStatus.INTERNAL_SERVER_ERROR);
            } else {
                return new ResponseEntity<>("{\"code\":\"1001\",\"msg\":\"执行异常\"}", HttpStatus.INTERNAL_SERVER_ERROR);
            }
        }
    }

    /**
     * 主体权限树构建
     *
     * @param staffId    用户标识
     * @param resourceId 模块标识
     * @return 树数据
     */
    @RequestMapping(value = "ownerSrcTree/{staffId}/{resourceId}", method = RequestMethod.GET)
    public ResponseEntity<String> buildOwnerSrcTree(@PathVariable("staffId") String staffId, @PathVariable("resourceId") String resourceId) {
        try {
            // The loaded staff entity is passed whole to the service, which builds the owner tree
            // for the given resource; any failure yields an empty body with status 500.
            Staff staff = staffService.get(staffId);
            return new ResponseEntity<>(new JSONArray(permissionService.getPermissionOwners(resourceId, staff)).toString(), HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("菜单管理树加载出错", e);
            return new ResponseEntity<>("", HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 查询持有权限的人
     *
     * @param resourceId 资源标识
     * @param staffName  人员姓名
     * @return ResponseEntity<String>
     */
    @RequestMapping(value = "staff/{resourceId}", method = RequestMethod.GET)
    public ResponseEntity<String> getResourceHolders(@PathVariable("resourceId") String resourceId, @RequestParam(value = "staffName", required = false) String staffName) {
        try {
            // staffName is optional and goes to the service unchanged, possibly null.
            List list = permissionService.getStaffsByResource(resourceId, staffName);
            // Only the id, name and icon properties of each staff entry are written to the JSON.
            String json = new AliJSONUtil().toJson(list, new String[]{"id", "name", "icon"}, true);
            return new ResponseEntity<>(json, HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("权限持有人加载异常", e);
            return new ResponseEntity<>("", HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
}
