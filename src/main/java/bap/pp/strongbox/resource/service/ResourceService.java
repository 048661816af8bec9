/*
 * Manages system resources, which are menus (type 0) and other request-path entries, through
 * baseDao, and serves them to lookups, permission cleanup and tree widgets. Path lookups try an
 * exact path and request-type match first, then fall back to Ant-style pattern matching.
 * initMappingCache fills the ServletContext attributes "mapping" and "restMapping" from Spring
 * MVC's handler methods, and findMatchingPath reads them, so the cache must be built before
 * matching returns anything. The tree methods pick menus by parent, name or staff permissions,
 * turn them into node maps with toTreeNodes, and serialize them with JSONArray.
 */
package bap.pp.strongbox.resource.service;

import bap.core.config.util.web.CurrentInfo;
import bap.core.config.util.web.ServletContextHolder;
import bap.core.dao.cache.CacheContract;
import bap.core.domain.IdEntity;
import bap.core.service.BaseService;
import bap.pp.core.staff.domain.Staff;
import bap.pp.strongbox.permission.service.ResourcePermissionService;
import bap.pp.strongbox.resource.domain.Resource;
import bap.pp.util.AuthInfoUtil;
import bap.util.DateUtil;
import bap.util.StringUtil;
import bap.util.json.AliJSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.transaction.Transactional;

import org.json.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@Service
public class ResourceService extends BaseService {
    /**
     * Supplies non-administrator menu lists for the staff trees and records resource deletions in
     * deleteResource.
     */
    @Autowired
    private ResourcePermissionService permissionService;

    /**
     * 根据path和request获取资源集合，后台的path 通常不会重复
     * 同一个path会有多个资源的情况是由于requesttype为空时，表示该资源对所有请求类型都有效
     *
     * @param path
     * @param requestType
     * @return
     */
    public List<Resource> findByPathAndRequestType(String path, String requestType) {
        // The initial empty list is always replaced by the query result.
        List<Resource> list = new ArrayList<Resource>();
        // An empty request type does not mean any type; it selects only resources whose
        // requestType is null or '', the entries valid for all request types.
        if (StringUtil.isEmpty(requestType)) {
            list = baseDao.findByHql(CacheContract.CACHEABLE, "from Resource where path=? and ( requestType is null or requestType='' ) order by orderCode asc", new Object[]{path});
        } else {
            list = baseDao.findByHql(CacheContract.CACHEABLE, "from Resource where path=? and  requestType=? order by orderCode asc", new Object[]{path, requestType});
        }
        return list;
    }

    /**
     * 根据 requestType获取资源
     *
     * @return
     */
    public List<Resource> findByRequestType(String requestType) {
        return baseDao.findByHql(CacheContract.CACHEABLE, " from Resource where requestType=?", new Object[]{requestType});
    }

    /**
     * 根据path和request获取资源，先精确查找/save，如果找不到的话尝试 /*.path,主要用于restful风格的访问
     *
     * @param path
     * @param requestType
     * @return
     */
    public Resource findResource(String path, String requestType) {
        List<Resource> list = findByPathAndRequestType(path, requestType);

        //如果找不到尝试通配规则
        if (list == null || list.size() == 0) {
            List<Resource> resources = findByRequestType(requestType);
            for (Resource resource : resources) {
                // A new matcher per iteration; it keeps no state between matches.
                AntPathMatcher matcher = new AntPathMatcher();
                String p = resource.getPath();
                if (StringUtil.isNotEmpty(p)) {
                    if (matcher.match(p, path)) {
                        list.add(resource);
                    }
                }
            }
        }

        // Candidates are in orderCode order for the exact query, so the first menu (type 0) wins;
        // if there is no menu, the first candidate is returned.
        if (list != null && list.size() > 0) {
            for (Resource resource : list) {
                if (resource.getType() == 0) {//优先返回菜单类型
                    return resource;
                }
            }
            return list.get(0);
        }
        return null;
    }

    /**
     * 返回包含指定路径的第一个path
     *
     * @param path
     * @param requestType
     * @return
     */
    public String findMatchingPath(String path, String requestType, int type) {
        // type 0 searches REST mappings only, type 1 normal mappings only, and any other value
        // searches both, REST first. Nothing is matched unless both cached lists exist and are
        // non-empty, so null comes back before initMappingCache has run. The result is the first
        // registered pattern matching the path, e.g. "/rest/user/{id}" for "/rest/user/5".
        List<Map> mappingList = new ArrayList<Map>();
        List<Map> restList = (List) (ServletContextHolder.getServletContext().getAttribute("restMapping"));
        List<Map> normalList = (List) (ServletContextHolder.getServletContext().getAttribute("mapping"));

        if (normalList != null && normalList.size() > 0 && restList != null && restList.size() > 0) {
            if (type == 0) {
                mappingList.addAll(restList);
            } else if (type == 1) {
                mappingList.addAll(normalList);
            } else {
                mappingList.addAll(restList);
                mappingList.addAll(normalList);
            }

            for (Map map : mappingList) {
                AntPathMatcher matcher = new AntPathMatcher();
                String p = (String) map.get("path");
                if (StringUtil.isNotEmpty(p)) {
                    if (matcher.match(p, path)) {
                        return p;
                    }
                }
            }
        }
        return null;
    }

    /**
     * An empty id returns null without touching the database.
     */
    public Resource getById(String id) {
        Resource resource = null;
        if (StringUtil.isNotEmpty(id)) {
            resource = baseDao.get(Resource.class, id);
        }
        return resource;
    }

    /**
     * Only a type 0 (menu) resource with this id is returned.
     */
    public Resource findMenuById(String id) {
        return baseDao.getUniqueResultByHql("from Resource where id=? and type=0 order by orderCode asc", new Object[]{id});
    }

    /**
     * An empty pid lists root menus, those with a null pid; otherwise it lists direct child menus
     * in orderCode order.
     */
    public List<Resource> findChildMenus(String pid) {
        List<Resource> list = null;
        if (StringUtil.isNotEmpty(pid)) {
            list = baseDao.findByHql(CacheContract.CACHEABLE, "from Resource where pid=? and type=0 order by orderCode asc", new Object[]{pid});
        } else {
            list = baseDao.findByHql(CacheContract.CACHEABLE, "from Resource where pid is null and type=0 order by orderCode asc");
        }
        return list;
    }

    /**
     * 获取菜单类型选择框数据
     *
     * @return
     */
    public String getMenuTypesJson() {
        // Only the id and name fields are serialized; "[]" is returned when no menu types exist.
        List list = baseDao.findByHql(CacheContract.CACHEABLE, "from ResourceMenuType order by orderCode asc");
        if (list != null && list.size() > 0) {
            return new AliJSONUtil().toJson(list,  new String[] {"id","name"} , true);
        }
        return "[]";
    }




    /**
     * 获取指定pid下的资源最大orderCode，如果不指定返回根的最大orderCode
     *
     * @param pid
     * @return
     */
    public int getMaxOrderCode(String pid) {
        // Native SQL on sys_resource; siblings are scoped by pid, and root entries by a null pid.
        Object uniqueResult = null;
        if (StringUtil.isNotEmpty(pid)) {
            uniqueResult = baseDao.getUniqueResultBySql("select max(orderCode) from sys_resource where pid =?", new Object[]{pid});
        } else {
            uniqueResult = baseDao.getUniqueResultBySql("select max(orderCode) from sys_resource where pid is null");
        }
        // max() yields null when there are no siblings, giving 0, so the first child created by
        // addResource gets orderCode 1. Going through a string accepts whatever numeric type the
        // driver returns.
        if (uniqueResult != null) {
            return Integer.parseInt(uniqueResult + "");
        } else {
            return 0;
        }
    }



    /**
     * 首次调用时把所有请求映射缓存到 ServletContext，/rest 开头的放入 restMapping，其余放入 mapping
     */
    public void initMappingCache() {
        // Runs its scan only while the "mapping" attribute is absent, so later calls do nothing.
        List<Map> mapping = new ArrayList<Map>();
        List<Map> restMapping = new ArrayList<Map>();
        if (ServletContextHolder.getServletContext().getAttribute("mapping") == null) {
            // Looks up the dispatcher servlet's web context by the attribute name FrameworkServlet
            // registers for a servlet named "dispatcher".
            WebApplicationContext app = (WebApplicationContext) ServletContextHolder.getServletContext().getAttribute("org.springframework.web.servlet.FrameworkServlet.CONTEXT.dispatcher");
            RequestMappingHandlerMapping mappings = app.getBean(RequestMappingHandlerMapping.class);
            for (Map.Entry<RequestMappingInfo, HandlerMethod> entry : mappings.getHandlerMethods().entrySet()) {
                Map map = new HashMap();
                //requestMappingInfo 还有其他条件维度,比如 produces/consumes/headers/params
                RequestMappingInfo requestMappingInfo = entry.getKey();
                // When a handler has several patterns, each qualifying one overwrites "path", so
                // the last one in set order is kept.
                Set<String> set = requestMappingInfo.getPatternsCondition().getPatterns();
                for (String path : set) {
                    // Patterns starting with "/ct/" or "/rest/ct/" are never stored as a path.
                    if (path.indexOf("/ct/") != 0 && path.indexOf("/rest/ct/") != 0) {
                        map.put("path", path);
                    }
                }
                // The methods condition prints in brackets, e.g. "[GET]" becomes "GET". A handler
                // with no method restriction prints "[]" and is skipped entirely.
                String requestType = requestMappingInfo.getMethodsCondition().toString();
                if (requestType != null && requestType.startsWith("[") && requestType.endsWith("]") && requestType.length() > 2) {
                    requestType = requestType.substring(1, requestType.length() - 1);
                    map.put("requestType", requestType);
                } else {
                    continue;
                }
                // Paths starting with "/rest" go to restMapping and the rest to mapping; an entry
                // left without a path (all of its patterns excluded) is dropped.
                if (map.get("path") != null && ((String) map.get("path")).indexOf("/rest") == 0) {
                    map.put("resourceType", "rest");
                    restMapping.add(map);
                } else if (map.get("path") != null) {
                    map.put("resourceType", "normal");
                    mapping.add(map);
                }
            }
            ServletContextHolder.getServletContext().setAttribute("mapping", mapping);
            ServletContextHolder.getServletContext().setAttribute("restMapping", restMapping);
        }
    }



    public Resource addResource(Resource resource) {
        // A blank pid is stored as null, making the resource a root entry, and its parent and
        // child links are cleared.
        if (StringUtil.isEmpty(resource.getPid())) {
            resource.setPid(null);
            resource.setParentMenu(null);
            resource.setChildrenMenu(null);
        }

        if (StringUtil.isEmpty(resource.getMenuTypeId())) {
            resource.setMenuType(null);
            resource.setMenuTypeId(null);
        }

        // Clearing the id makes save insert a new row even if the caller sent an id.
        resource.setId(null);
        // A relative path gets a leading slash, e.g. "user/list" becomes "/user/list".
        if (StringUtil.isNotEmpty(resource.getPath()) && resource.getPath().indexOf("/") != 0) {
            resource.setPath("/" + resource.getPath());
        }
        resource.setCreateTime(DateUtil.format());
        resource.setUpdateTime(DateUtil.format());
        // Requires a logged-in staff member, whose id is recorded as creator and updater.
        Staff staff = AuthInfoUtil.getStaff();
        resource.setCreateStaffID(staff.getId());
        resource.setUpdateStaffID(staff.getId());
        // Appends after the current last sibling, so for siblings at orderCode 1..3 the new entry
        // gets 4.
        resource.setOrderCode(getMaxOrderCode(resource.getPid()) + 1);
        baseDao.save(resource);
        return resource;
    }

    /**
     * 0 删除成功 1 该节点下有子节点 2 用户选择的是根节点
     *
     * @param id
     * @return
     */
    @Transactional
    public int deleteResource(String id) {
        if (StringUtil.isNotEmpty(id)) {
            Resource resource = getById(id);
            if (resource != null && (resource.getChildrenMenu() == null || resource.getChildrenMenu().size() == 0)) {
                // Direct permission rows on this resource are removed before the resource itself.
                baseDao.execNoResultHql("delete from ResourcePermission as r where r.resourceId=?", new Object[]{resource.getId()});
                // For a menu with a path, also deletes sys_resource_permission rows marked remark
                // '1' for any resource sharing the same path and request type. MySQL's <=>
                // operator makes a null requestType match null.
                if (resource.getType() == 0 && StringUtil.isNotEmpty(resource.getPath())) {//菜单类型
                    String sql = "DELETE from sys_resource_permission " +
                            "WHERE remark='1' and resourceId in(" +
                            "SELECT sr.id from sys_resource  sr WHERE sr.path=? and sr.requestType<=>?" +
                            ") ";
                    baseDao.execNoResultSql(sql, new Object[]{resource.getPath(), resource.getRequestType()});
                } else {
                    String hql = "delete from ClientPermission where resourceId=? ";
                    baseDao.execNoResultHql(hql, new Object[]{resource.getId()});
                }
                // Logged before the delete, while the entity still exists.
                this.permissionService.logResourceDeleted(resource);
                baseDao.delete(new IdEntity[]{resource});
                return 0;
            } else {
                return 1;
            }
        } else {
            return 2;
        }
    }

    public Resource updateResource(Resource changes) {
        // Loads the stored entity and copies only name, description, menu type, parent, path and
        // request type, so type, orderCode and creation fields stay unchanged.
        Resource resource = baseDao.get(Resource.class, changes.getId());
        resource.setName(changes.getName());
        resource.setDescription(changes.getDescription());

        if (StringUtil.isEmpty(changes.getMenuTypeId())) {
            resource.setMenuType(null);
            resource.setMenuTypeId(null);
        } else {
            resource.setMenuTypeId(changes.getMenuTypeId());
        }

        // An empty pid moves the resource to the root level.
        if (StringUtil.isEmpty(changes.getPid())) {
            resource.setPid(null);
            resource.setParentMenu(null);
        } else {
            resource.setPid(changes.getPid());
        }
        // Non-empty paths gain a leading slash as in addResource; an empty path is stored exactly
        // as given.
        if (StringUtil.isNotEmpty(changes.getPath()) && !changes.getPath().startsWith("/")) {
            resource.setPath("/" + changes.getPath());
        } else {
            resource.setPath(changes.getPath());
        }
        // An empty request type is stored as null, which findByPathAndRequestType treats as valid
        // for all request types.
        if (StringUtil.isNotEmpty(changes.getRequestType())) {
            resource.setRequestType(changes.getRequestType());
        } else {
            resource.setRequestType(null);
        }

        resource.setUpdateTime(DateUtil.format());
        resource.setUpdateStaffID(AuthInfoUtil.getStaff().getId());
        baseDao.update(resource);
        return resource;
    }

    /**
     * 按数组中的顺序重新设置各资源的 orderCode
     *
     * @param ids
     */
    @Transactional
    public void updateOrder(String[] ids) {
        // Each id's orderCode becomes its array index starting at 0, e.g. ["a","b","c"] gives 0,
        // 1, 2. Unknown ids are skipped but still use up their index.
        if (ids != null && ids.length > 0) {
            for (int i = 0; i < ids.length; i++) {
                Resource resource = getById(ids[i]);
                if (resource != null) {
                    resource.setOrderCode(i);
                    baseDao.update(resource);
                }
            }
        }

    }

    /**
     * 生成tree结构的列表
     *
     * @param menus
     * @return
     */
    public List<Map<String, Object>> toTreeNodes(List<Resource> menus, boolean open) {
        // Each node carries the parent id under both pid and srcPid.
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        if (menus != null && menus.size() > 0) {
            for (Resource menu : menus) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("id", menu.getId());
                map.put("pid", menu.getPid());
                map.put("srcPid", menu.getPid());
                map.put("name", menu.getName());
                String path = menu.getPath();
                if (StringUtil.isEmpty(path)) {
                    map.put("path", "#");
                } else {
                    // The leading slash is stripped, e.g. "/user/list" becomes "user/list"; an
                    // empty path becomes "#".
                    if (path.indexOf("/") == 0) {
                        path = path.substring(1);
                    }
                    map.put("path", path);
                }
                map.put("menuType", menu.getMenuType());
                map.put("requestType", menu.getRequestType());
                map.put("orderCode", menu.getOrderCode());
                // isParent depends on loaded child menus; "open" is set only on parent nodes.
                if (menu.getChildrenMenu() != null && menu.getChildrenMenu().size() > 0) {
                    map.put("isParent", true);
                    map.put("open", open);
                } else {
                    map.put("isParent", false);
                }
                list.add(map);
            }
        }
        return list;
    }

    /**
     * 获取系统资源树
     *
     * @param pid
     * @param name 资源名称有值按照资源名称查询其他按照pid查询
     * @return
     */
    public String getTreeJson(String pid, String name) {
        List<Resource> list = null;
        boolean open = false;
        // A name search wins over pid, matches anywhere in the name via surrounding %, spans all
        // levels and returns expanded nodes. Without a name, pid selects children or roots.
        if (StringUtil.isNotEmpty(name)) {
            list = baseDao.findByHql(CacheContract.CACHEABLE, "from Resource where type=0 and name like ? order by orderCode asc", new Object[]{"%" + name + "%"});
            open = true;
        } else if (StringUtil.isNotEmpty(pid)) {
            list = baseDao.findByHql(CacheContract.CACHEABLE, "from Resource where pid=? and type=0  order by orderCode asc", new Object[]{pid});
        } else {
            list = baseDao.findByHql(CacheContract.CACHEABLE, "from Resource where pid is null and type=0 order by orderCode asc");
        }
        return new JSONArray(toTreeNodes(list, open)).toString();
    }

    /**
     * 获取用户资源树
     *
     * @param staff
     * @param name
     * @return
     */
    public String getStaffTreeJson(Staff staff, String name) {
        List<Resource> list = null;
        // The login name "administrator" sees every menu; all other staff get the menus
        // permissionService returns.
        if ("administrator".equals(staff.getLoginName())) {
            if (StringUtil.isNotEmpty(name)) {
                list = baseDao.findByHql(CacheContract.CACHEABLE, "from Resource where type=0 and name like ? order by orderCode asc", new Object[]{"%" + name + "%"});
            } else {
                list = baseDao.findByHql(CacheContract.CACHEABLE, "from Resource where type=0 order by orderCode asc");
            }
        } else {
            list = permissionService.getMenus(staff, name);
        }
        // Needs a current request; nodes are expanded only when the "open" parameter is exactly
        // "true".
        String openParam = CurrentInfo.getRequest().getParameter("open");
        boolean open = false;
        if (StringUtil.isNotEmpty(openParam) && openParam.equals("true")) {
            open = true;
        }

        return new JSONArray(toTreeNodes(list, open)).toString();
    }

    /**
     * 获取用户资源懒加载树：指定父菜单下该用户有权限的菜单，不指定时为顶级菜单
     *
     * @param staff
     * @param parentId
     * @return
     */
    @Transactional
    public String getPermissionLazyTree(Staff staff, String parentId) {
        // Loads one level per call for lazy trees, so nodes are always returned collapsed.
        List<Resource> list = null;
        // As in getStaffTreeJson, "administrator" sees every child menu.
        if ("administrator".equals(staff.getLoginName())) {
            list = findChildMenus(parentId);
        } else {
            list = permissionService.getMenusByParent(staff, parentId);
        }
        return new JSONArray(toTreeNodes(list, false)).toString();
    }

}
