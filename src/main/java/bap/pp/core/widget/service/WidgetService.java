/*
 * Manages widgets and the widget groups they belong to, each group tied to a menu code. It covers
 * duplicate-name checks, saving and updating, soft deletion, and paged queries that take HQL
 * condition fragments built by the caller. It also builds JSON node lists for the menu/group tree
 * and the widgets of one group, and works out which widgets a visitor may not see, may only read,
 * or may use. All persistence goes through the inherited baseDao.
 */
package bap.pp.core.widget.service;

import bap.core.config.util.web.ServletContextHolder;
import bap.core.dao.cache.CacheContract;
import bap.core.service.BaseService;
import bap.pp.core.access.domain.AccessWidget;
import bap.pp.core.staff.domain.Staff;
import bap.pp.core.widget.domain.Widget;
import bap.pp.core.widget.domain.WidgetGroup;
import bap.pp.dict.form.AccessWidgetForm;
import bap.pp.strongbox.permission.service.ResourcePermissionService;
import bap.pp.strongbox.resource.domain.Resource;
import bap.pp.util.ReflectUtil;

import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
public class WidgetService extends BaseService{

    /**
     * Used only to fetch the menu resources a staff member has been granted, which become the
     * tree's menu nodes.
     */
    @Autowired
    private ResourcePermissionService resourcePermissionService;

    /**
     * 检查功能分组名称是否重复
     *
     * @param out
     * @param menuCode
     * @param widgetGroupName
     * @param widgetGroupId
     * @return
     */
    public int checkOnlyWidgetGroupNameService(PrintWriter out,String menuCode, String widgetGroupName, String widgetGroupId) {
        int result=0;
        // A blank id, or the literal text "null" in any letter case, means a new group, so every
        // group with this name in the menu counts. An existing group's own row is excluded, so
        // saving group 5 with its unchanged name counts 0.
        if(widgetGroupId==null||"".equals(widgetGroupId.trim())||"null".equals(widgetGroupId.trim().toLowerCase())){
            result = baseDao.getCountByHql("select count(*) from WidgetGroup where widgetGroupName=? and menuCode=? ",new Object[] {widgetGroupName,menuCode});
        }else{
            result = baseDao.getCountByHql("select count(*) from WidgetGroup where widgetGroupName=? and menuCode=? and widgetGroupId!=?",new Object[] {widgetGroupName,menuCode,widgetGroupId});
        }
        // Any value above zero means the name is already taken in this menu.
        return result;
    }

    /**
     * 用同一功能分组检测名称是否重复
     *
     * @param out
     * @param widgetGroupId 功能分组ID
     * @param widgetName    功能名称
     * @return
     */
    public int checkOnlyWidgetName(PrintWriter out, String widgetGroupId, String widgetName) {
        // Only rows with deleted = 0 are counted, so a soft-deleted widget's name can be reused in
        // the same group.
        return baseDao.getCountByHql("select count(*) from Widget where name=? and widgetGroupId=? and deleted = 0",new Object[] {widgetName,widgetGroupId});
    }

    /**
     * 批量删除
     *
     * @param codes
     */
    @Transactional
    public void batchDeleteService(String[] codes) {
        // 转义单引号，避免拼接进HQL时被注入
        List<String> safeCodes = new ArrayList<String>();
        for (String code : codes) {
            // For codes {"a","b'c"} the loop gives a and b''c, and the next line quotes and joins
            // them as 'a','b''c'. A null code is kept and printed by Spring as the bare text null
            // inside quotes.
            safeCodes.add(code == null ? null : code.replace("'", "''"));
        }
        String params = StringUtils.collectionToDelimitedString(safeCodes, ",", "'", "'");
        // Rows are only flagged deleted=1, not removed, which is why the name and list queries
        // filter on deleted = 0.
        baseDao.execNoResultHql("update Widget set deleted=1 where id in (" + params + ")", new Object[0]);
        // Access records of the same widgets are flagged in the same transaction, so a failure in
        // either statement rolls both back.
        baseDao.execNoResultHql("update AccessWidget set deleted=1 where widgetId in (" + params + ")", new Object[0]);
    }

    /**
     * 更新widget
     *
     * @param newWidget
     */
    public void update(Widget newWidget) {
        WidgetGroup newWidgetGroup=newWidget.getWidgetGroup();
        // The group's menu code and id are overwritten from the widget before the group is
        // written, so the two records stay linked. getWidgetGroup() must not be null.
        newWidgetGroup.setMenuCode(newWidget.getMenuCode());
        newWidgetGroup.setWidgetGroupId(newWidget.getWidgetGroupId());
        baseDao.update(newWidgetGroup);
        // 更新
        baseDao.update(newWidget);
    }

    /**
     * 保存widget
     *
     * @param widget
     */
    public void save(Widget widget) {
        // 构造一个临时的功能分组来保存
        String widgetGroupId = widget.getWidgetGroupId();
        String groupName = widget.getWidgetGroup().getWidgetGroupName();
        // A fresh group is built from the id, name and menu code instead of saving the attached
        // group object.
        WidgetGroup tempWidgetGroup = new WidgetGroup();
        tempWidgetGroup.setWidgetGroupId(widgetGroupId);
        tempWidgetGroup.setWidgetGroupName(groupName);
        tempWidgetGroup.setMenuCode(widget.getMenuCode());
        // The group is inserted only when no group with this id exists yet, so saving into an
        // existing group never renames it.
        if (0 == baseDao.getCountByHql("select count(*) from WidgetGroup as wg where wg.widgetGroupId=? ", new Object[] {widgetGroupId})) {
            baseDao.save(tempWidgetGroup);
        }
        baseDao.save(widget);
    }

    /**
     * 获取功能数量
     *
     * @param resultList
     * @return
     */
    public int getCountOfWidget(List<Object> resultList) {
        // Index 0 holds the condition text that follows the alias c, and index 1 the Object[] of
        // bound values, the same pair findWidgetListByPage expects.
        return baseDao.getCountByHql("select count(*) from Widget as c " + resultList.get(0), (Object[]) resultList.get(1));
    }

    /**
     * 根据查询条件分页列出功能结果列表
     *
     * @param searchCondition
     * @param orderparam
     * @param page
     * @param pageSize
     * @return
     */
    public List<Widget> findWidgetListByPage(List<Object> searchCondition, String orderparam, int page, int pageSize) {
        // searchCondition.get(0)为查询条件,searchCondition.get(1)为查询条件绑定值
        return baseDao.pageByHql("from Widget as c " +
                searchCondition.get(0) + orderparam, page, pageSize, (Object[]) searchCondition.get(1));
    }

    /**
     * 根据职员获取功能分组树json串
     *
     * @param staff
     * @return
     */
    public String getJsonOfMenuAccessWidgetGroup(Staff staff) {
        List<Resource> resources=null;
        // 获取该用户添加了哪些功能的权限。
        resources = resourcePermissionService.findStaffResources(staff.getId(), 0);
        List<String> idStrList = new ArrayList<String>();
        // The '-1' entry keeps the in-list non-empty when the staff member has no resources. Ids 7
        // and 9 give '-1','7','9'.
        idStrList.add("'-1'");
        for(Resource source :resources) {
            idStrList.add("'" + source.getId() + "'");
        }
        String resourceIdStr = org.apache.commons.lang.StringUtils.join(idStrList, ",");
        // Passed CacheContract.CACHEABLE, so the result of this query may be served from the DAO
        // cache.
        List<WidgetGroup> wgList = baseDao.findByHql(CacheContract.CACHEABLE, "from WidgetGroup where menuCode in (" + resourceIdStr + ")", new Object[0]);
        List<Resource> nodeResources = new ArrayList<Resource>();
        for (WidgetGroup wg : wgList) {
            String widgetId = wg.getWidgetGroupId();
            String menuCode = wg.getMenuCode();
            String widgetName = wg.getWidgetGroupName();
            // Each group becomes a Resource whose id is the group id and whose parent id is its
            // menu code, so it hangs under its menu node. isParent=true marks it as a group, and
            // the null path keeps the group icon.
            Resource source = new Resource();
            source.setId(widgetId);
            source.setPid(menuCode);
            source.setName(widgetName);
            source.setIsParent(true);
            source.setPath(null);
            nodeResources.add(source);
        }
        // 功能分组节点在前，菜单节点在后
        nodeResources.addAll(resources);
        // Group nodes come first in the JSON array, followed by the menu nodes.
        return new JSONArray(buildWidgetGroupNodes(nodeResources)).toString();
    }

    private List<Map> buildWidgetGroupNodes(List<Resource> resources) {
        List<Map> treeNodes = new ArrayList<Map>();
        int len = resources.size();
        for (int i = 0; i < len; i++) {
            Map<String, Serializable> node = new HashMap<String, Serializable>();
            Resource r = resources.get(i);
            // The Resource's isParent flag only selects nodeType and icon. The node's own isParent
            // entry is always false.
            boolean isParentNode = r.getIsParent();
            node.put("id", r.getId());
            node.put("name", r.getName());
            node.put("parentWidgetGroupId", r.getPid());
            node.put("widgetGroupId", r.getId());
            node.put("isParent", false);
            node.put("open", false);
            // Icon URLs are prefixed with the web application's context path so they resolve under
            // any deployment path.
            String rootUrl = ServletContextHolder.getServletContext().getContextPath();
            if (isParentNode) {
                node.put("nodeType", "widgetGroup");
                node.put("icon", rootUrl + "/base/js/ztree/css/img/icon_wg.gif");
            }else{
                node.put("nodeType", "menu");
            }
            String url = r.getPath();
            // Only resources with a path get one. Their icon becomes page.gif, replacing the group
            // icon if both apply.
            if (url != null) {
                node.put("path", url);
                node.put("icon", rootUrl + "/base/js/ztree/css/img/page.gif");
            }
            treeNodes.add(node);
        }
        return treeNodes;
    }

    /**
     * 根据访问功能菜单编码获取访问权限
     *
     * @param menuCode 菜单编码
     * @param visitorId  访问者ID
     * @param widgetGroupId 功能分组ID
     * @param serviceCode 服务编码
     * @param userTypeCode 用户类型编码
     * @return 功能访问权限表单
     */
    public AccessWidgetForm getAccessWidgetFormAccessByMenuCode(String menuCode, String visitorId, String widgetGroupId,String serviceCode, String userTypeCode){

        AccessWidgetForm form=new AccessWidgetForm();
        List<AccessWidget> allAccessWidgetBylevel=null;
        // A null user type defaults to "1". Role grants are matched separately with type '2'
        // below.
        String userTypeCodeRe = "1";
        if (userTypeCode!=null){
            userTypeCodeRe = userTypeCode;
        }
        List<Widget> widgetList=new ArrayList<Widget>();

        // A null serviceCode is matched with "is null", because "= ?" with a null value would
        // match no rows.
        if(serviceCode==null){
            allAccessWidgetBylevel=baseDao.findByHql("from AccessWidget where menuCode=? and userTypeCode=? and visitorId=?  and deleted = 0 and widgetGroupId=? and serviceCode is null ",new Object[]{menuCode,userTypeCodeRe,visitorId,widgetGroupId});
        }else{
            allAccessWidgetBylevel=baseDao.findByHql("from AccessWidget as aw where aw.menuCode=? and aw.userTypeCode=? and aw.visitorId=?  and aw.deleted = 0 and aw.widgetGroupId=? and aw.serviceCode = ? ",new Object[]{menuCode,userTypeCodeRe,visitorId,widgetGroupId,serviceCode});
        }

        List<String> idList = new ArrayList<String>();
        // The "-1" entry keeps the not-in list non-empty when the visitor has no direct grants.
        idList.add("-1");
        for(AccessWidget accessWidget : allAccessWidgetBylevel){
            idList.add(accessWidget.getWidgetId());
        }
        //idList去掉角色中重复的功能id集合
        String idStr=StringUtils.collectionToDelimitedString(idList, ",", "'", "'");
        List<String> con=baseDao.findByHql("select roleId from StaffRoleRelation where staffId=? and deleted=0",new Object[]{visitorId});
        // Adds a "-1" entry to the role list so the in-list is never empty. The list returned by
        // findByHql must allow adds.
        con.add("-1");
        String roleIds=StringUtils.collectionToDelimitedString(con, ",", "'", "'");
        List<AccessWidget> allAccessWidgetRoleBylevel=null;
        //再加上当前配置的功能权限中角色权限在层级上的显示的角色功能
        if(serviceCode==null){
            // Role grants on widgets the visitor already holds directly are left out, so a direct
            // grant decides. A direct type 0 on W1 keeps W1 removed even if a role grants type 2.
            allAccessWidgetRoleBylevel=baseDao.findByHql("from AccessWidget as aw where aw.menuCode=? and  (aw.userTypeCode='2' and aw.visitorId in ("+roleIds+")) and aw.widgetId not in ("+idStr+") and aw.deleted = 0 and aw.widgetGroupId=? and aw.serviceCode is null ",new Object[]{menuCode,widgetGroupId});
        }else{
            allAccessWidgetRoleBylevel=baseDao.findByHql("from AccessWidget as aw where aw.menuCode=? and  (aw.userTypeCode='2' and aw.visitorId in ("+roleIds+")) and aw.widgetId not in ("+idStr+") and aw.deleted = 0 and aw.widgetGroupId=?  and aw.serviceCode =? ",new Object[]{menuCode,widgetGroupId,serviceCode});
        }
        // The combined list holds direct grants first, then role grants. Each one is classified
        // below.
        allAccessWidgetBylevel.addAll(allAccessWidgetRoleBylevel);

        //组合获得前台的返回值

        // 禁止访问的功能
        List<String> removedIdList = new ArrayList<String>();
        // 可见的功能
        List<String> readIdList = new ArrayList<String>();
        // 可使用的功能
        List<String> editIdList = new ArrayList<String>();
        for(AccessWidget accessWidget : allAccessWidgetBylevel){
            Widget widget=accessWidget.getWidget();
            String id=widget.getId();

            // Every granted widget is added here, whatever its access type.
            widgetList.add(widget);

            // Access type 0 means removed and 1 means read-only. Any other value counts as
            // editable.
            int accessWidgetType = accessWidget.getAccessType();
            if(accessWidgetType==0){
                removedIdList.add(id);
            }else if(accessWidgetType==1){
                readIdList.add(id);
            }else{
                editIdList.add(id);
            }
        }

        form.setEditIdList(editIdList);
        form.setReadIdList(readIdList);
        form.setRemovedIdList(removedIdList);
        form.setWidgetList(widgetList);

        return form;
    }

    /**
     * 根据功能分组获取功能Json字符串
     *
     * @param widgetGroupId
     * @return
     */
    public String getWidgetJsonService(String widgetGroupId) {
        // Soft-deleted widgets are excluded from the group's JSON list.
        List<Widget > widgetList = baseDao.findByHql("from Widget where widgetGroupId=? and deleted = 0 ", new Object[] {widgetGroupId});
        return buildWidgetJson(widgetList);
    }

    private String buildWidgetJson(List<Widget> list) {
        List<Map> treeNodes = new ArrayList<Map>();
        for (Widget p : list) {
            Map<String, Serializable> n = new HashMap<String, Serializable>();
            n.put("widgetId", p.getId());
            String widgetName = p.getName();
            String tempTypeCode = p.getResourceTypeCode();
            // Type code "10" gets the button suffix and "11" the control suffix. A widget named
            // Save with code "10" is listed as Save[按钮]. Other codes keep the plain name.
            if ("10".equals(tempTypeCode)) {
                widgetName = widgetName + "[按钮]";
            } else if ("11".equals(tempTypeCode)) {
                widgetName = widgetName + "[控件]";
            }
            n.put("name", widgetName);
            treeNodes.add(n);
        }
        return new JSONArray(treeNodes).toString();
    }

    /**
     * 根据类路径获取字段属性
     * @param classPath 类路径
     * @return
     */
    public List<Map<String, Object>> getFieldProperty(String classPath) {

        List<Map<String, Object>> list = new ArrayList<>();
        // 获取类
        Class<?> clazz = ReflectUtil.getClass(classPath);
        // 获取字段
        List<Field> fieldList = ReflectUtil.getFields(clazz,true);
        for (Field field:fieldList){
           Map<String, Object> map= ReflectUtil.getFieldProperties(field);
            // Fields for which ReflectUtil returns no property map are left out of the result.
            if(null != map){
                list.add(map);
            }
        }
        return list;
    }

}
