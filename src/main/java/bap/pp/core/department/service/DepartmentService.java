/*
 * Manages the department tree: paged subtree listing, create, update, soft delete, reordering,
 * lazily loaded and searched ZTree JSON, and Excel export. The hierarchy is stored denormalised on
 * each Department. parentId points at the direct parent. parentIds lists the ancestor ids
 * separated by commas, nearest first. parentNames joins the ancestor names with "->". levelNum
 * counts the entries in parentIds. post derives these fields, put rewrites parentNames in
 * descendants after a rename, and most subtree queries match on parentIds rather than walking
 * parentId. Each new department also gets a DepartmentState row, which holds its child counter,
 * and a DeptAppend row.
 */
package bap.pp.core.department.service;

import bap.core.config.util.spring.SpringContextHolder;
import bap.core.config.util.web.CurrentInfo;
import bap.core.ct.CTProcesser;
import bap.core.ct.ExcelOperator;
import bap.core.ct.WhereStatementWrapper;
import bap.core.dao.cache.CacheContract;
import bap.core.formbean.Page;
import bap.core.logger.LoggerBox;
import bap.core.service.BaseService;
import bap.pp.common.service.IService;
import bap.pp.core.department.domain.Department;
import bap.pp.core.department.domain.DepartmentState;
import bap.pp.core.staff.domain.Staff;
import bap.pp.strongbox.permission.service.DepartmentPermissionService;
import bap.pp.util.AuthInfoUtil;
import bap.pp.util.CommonUtil;
import bap.pp.util.DomainUtil;
import bap.pp.util.ztreehelp.ZTreeMapHelper;
import bap.util.DateUtil;
import bap.util.StringUtil;
import bap.util.pinyin4j.Hanzi2Pinyin;

import com.dvp.system.department.domain.DeptAppend;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.hibernate.exception.ConstraintViolationException;
import org.json.JSONArray;
import org.json.JSONException;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>Title: DepartmentService</p>
 */
public class DepartmentService extends BaseService implements IService<Department> {

    /**
     * Default ordering by orderCode, passed to CTProcesser.rewriteOrderStr together with the
     * page's own order string in get and exportExcel.
     */
    private String initialOrderStr = " c.orderCode asc ";
    /**
     * Turns a Department into the map form of a tree node; used by the lazy tree builder and the
     * search tree builder.
     */
    @Resource
    public ZTreeMapHelper<Department> ztreeDeptHelp;
    /**
     * Supplies the root department a non-administrator may see, and its id for export.
     */
    @Resource
    public DepartmentPermissionService accessDeptService;

    /**
     * @param page  传入分页,排序,查询条件等属性（注意非法,需要ct处理）
     */
    @Transactional(readOnly = true)
    public Page get(Page page, String deptid) {
        // The count runs first and the list query only when it is positive, so for an empty result
        // page.data stays as the caller passed it and orderCondition is not rewritten.
        page.total = getCount(page.searchCondition, deptid);
        if (page.total > 0) {
            page.orderCondition = CTProcesser.rewriteOrderStr(page.orderCondition, initialOrderStr);
            page.data = getList(page.searchCondition, page.orderCondition, page.page, page.pageSize, deptid);
        }
        return page;
    }

    /**
     * @param condition   目標查詢條件
     */
    public int getCount(String condition, String deptid) {
        // The four parentIds patterns match deptid as a middle, first, last or sole element of the
        // comma list. For deptid 5 they match "7,5,1", "5,1", "7,5" and "5"; the commas keep 5
        // from matching 15 or 51. A department's own id is not in its parentIds, so only
        // non-deleted descendants are counted, not deptid itself.
        String hql = "(c.parentIds like ? or c.parentIds like ? or c.parentIds like ? or c.parentIds=?) and deleted=?";
        List<Object> paramList = new ArrayList<>();
        paramList.add("%," + deptid + ",%");
        paramList.add(deptid + ",%");
        paramList.add("%," + deptid);
        paramList.add(deptid);
        paramList.add(0);

        // From its use here, convertSql returns the merged where text at index 0, appended after
        // the alias, and the matching parameter array at index 1.
        List<Object> wp = CommonUtil.convertSql(condition, hql, paramList);
        return baseDao.getCountByHql("select count(*) from Department as c "
                        + wp.get(0)
                , (Object[]) wp.get(1)
        );
    }

    /**
     * 获取数据
     */
    public List<Department> getList(String condition, String orderCondition, int page, int pagesize, String deptid) {
        // Uses the same subtree filter as getCount, so page totals and page contents agree;
        // orderCondition is appended verbatim, so callers pass a complete order clause, as get
        // does after rewriting it.
        String hql = "(c.parentIds like ? or c.parentIds like ? or c.parentIds like ? or c.parentIds=?) and deleted=?";
        List<Object> paramList = new ArrayList<>();
        paramList.add("%," + deptid + ",%");
        paramList.add(deptid + ",%");
        paramList.add("%," + deptid);
        paramList.add(deptid);
        paramList.add(0);

        List<Object> wp = CommonUtil.convertSql(condition, hql, paramList);
        return baseDao.pageByHql("from Department as c " + wp.get(0) + orderCondition
                , page
                , pagesize
                , (Object[]) wp.get(1)
        );
    }

    /**
     * @param page  传入分页,排序,查询条件等属性
     */
    @Override
    @Transactional(readOnly = true)
    public String get2JSON(Page page, String deptid) throws JSONException {
        // Runs the paged subtree query of get and serialises the filled Page.
        return get(page, deptid).toJSONString();
    }

    /**
     * @param id 实体ID
     */
    @Transactional(readOnly = true)
    public Department get(String id) {
        return baseDao.get(Department.class, id);
    }

    /**
     * @param id 实体ID
     */
    @Transactional(readOnly = true)
    public String get2JSON(String id) {
        return get(id).toJSONString();
    }

    /**
     * 获取根组织
     */
    public Department getRoot() {
        try {
            // The root is the first department with a null or empty parentId, read through the
            // query cache; an empty result or any exception yields null, so callers must cope with
            // a missing root.
            List<Department> resultList = baseDao.findByHql(CacheContract.CACHEABLE, "FROM Department as d WHERE d.parentId IS NULL OR d.parentId='' ");
            if (resultList == null || resultList.isEmpty()) {
                return null;
            }
            return resultList.get(0);
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * 传进部门ID，返回组织对象
     */
    public Department getOrganization(String id) {
        // Goes through the Spring bean rather than this, so a call from inside the class still
        // passes through the container's proxy of the service.
        return getOrganization(((DepartmentService) SpringContextHolder.getBean("departmentService")).get(id));
    }

    /**
     * Walks up parentId until it reaches a department whose type is "0". It returns the department
     * itself if its own type is "0", otherwise the nearest such ancestor, or null when the chain
     * ends first. The parent is loaded before the type check, so it is read even when the
     * department itself is returned.
     */
    public Department getOrganization(Department department) {
        Department dept = ((DepartmentService) SpringContextHolder.getBean("departmentService")).get(department.getParentId());
        if ("0".equals(department.getType())) {
            return department;
        }
        if (dept == null) {
            return null;
        }
        if ("0".equals(dept.getType())) {
            return dept;
        }
        return getOrganization(dept);
    }


    /**
     * @param parentId 父部门ID
     */
    public List<Department> getChild(String parentId) {
        // Returns direct, non-deleted children only, ordered by orderCode; the tree builders use
        // the size of this list to decide whether a node can expand.
        return baseDao.findByHql("from Department as c where c.deleted=0 and c.parentId=? order by c.orderCode asc "
                , parentId
        );
    }


    /**
     * @param parantId 父部门ID
     * @param isRecur  是否递归查询
     */
    public List<Department> getChild(String parantId, boolean isRecur) {
        DepartmentService departmentService = SpringContextHolder.getBean("departmentService");
        List<Department> deptList;
        // The recursive branch matches on parentIds to fetch the whole non-deleted subtree in one
        // query; the other branch reads direct children by parentId.
        if (isRecur) {
            deptList = baseDao.findByHql("from Department as c where " +
                    " (c.parentIds like ? or c.parentIds like ? or c.parentIds like ? or c.parentIds = ?) " +
                    "and c.deleted = 0 " +
                    "order by orderCode"
                    , "%," + parantId + ",%"
                    ,
                    parantId + ",%"
                    , "%," + parantId
                    , parantId
            );
        } else {
            deptList = baseDao.findByHql("from Department as c where c.parentId=? and c.deleted = 0 order by orderCode"
                    , parantId
            );
        }
        return deptList;
    }

    /**
     * @param deptId 部门ID
     */
    public List<Department> getAllChild(String deptId) {
        // Cacheable subtree query ordered by levelNum and then orderCode, so departments sort by
        // level first and by position among siblings second.
        String parentIdsStr = " c.parentIds like ? or c.parentIds like ? or c.parentIds like ? or c.parentIds=? ";
        List<Object> paramList1 = new ArrayList<Object>();
        paramList1.add("%," + deptId);
        paramList1.add(deptId + ",%");
        paramList1.add("%," + deptId + ",%");
        paramList1.add(deptId);
        return baseDao.findByHql(CacheContract.CACHEABLE
                , "from Department as c where c.deleted=0 and (" + parentIdsStr + ")"
                        + " order by c.levelNum asc, c.orderCode asc  "
                , paramList1.toArray()
        );
    }

    /**
     * @param deptId 部门ID
     */
    public List<String> getAllChildIds(String deptId) {
        DepartmentService departmentService = SpringContextHolder.getBean("departmentService");
        Department root = departmentService.getRoot();
        List<String> list = null;
        // For the root, every non-deleted department except the root is returned without any
        // parentIds match; for any other id the parentIds patterns select the non-deleted
        // descendants.
        if (root.getId().equals(deptId.trim())) {
            list = baseDao.findByHql("select c.id from Department as c where c.id!=? and c.deleted=0"
                    , deptId
            );
        } else {
            list = baseDao.findByHql("select c.id from Department as c where (c.parentIds like ? or c.parentIds like ? or c.parentIds like ? or c.parentIds=?) and c.deleted=0 "
                    , "%," + deptId + ",%"
                    , deptId + ",%"
                    , "%," + deptId
                    , deptId
            );
        }
        return list;
    }

    /**
     * @param staffId     职员ID
     * @param containSelf 是否接收本身
     */
    public List<Department> getParentByStaff(String staffId, boolean containSelf) {
        List<Department> deptList = new ArrayList<Department>();
        // Reads the staff member's department through the Staff association; an unknown staff id
        // gives an empty list.
        List<Department> list = baseDao.findByHql("select dept from Staff s where s.id=?", staffId);
        if (list == null || list.size() == 0) {
            return deptList;
        }
        Department department = list.get(0);
        // With containSelf the result is the staff member's department followed by all its
        // ancestors from getParent, nearest first; without it only the department itself is
        // returned.
        if (containSelf) {
            deptList.add(department);   //本身也加入数组
            deptList.addAll(getParent(department.getId(), true));
        } else {
            deptList.add(department);
        }
        return deptList;
    }

    /**
     * @param deptId     部门ID
     * @param isRecursive 是否递归调用
     */
    public List<Department> getParent(String deptId, boolean isRecursive) {
        DepartmentService departmentService = SpringContextHolder.getBean("departmentService");
        List<Department> deptList = new ArrayList<>();
        Department department = departmentService.get(deptId);
        // Recursive mode splits parentIds and loads each ancestor in list order, which is nearest
        // parent first because post writes the direct parent at the front; empty parentIds gives
        // an empty list.
        if (isRecursive) {
            String parentIds = department.getParentIds();
            if (parentIds == null || parentIds.equals("")) {
                return deptList;
            }
            String[] strs = parentIds.split(",");
            for (String pids : strs) {
                deptList.add((Department) baseDao.findByHql(CacheContract.CACHEABLE, "from Department as d where d.id=?", pids).get(0));
            }
        } else {
            // Non-recursive mode returns null, not an empty list, when there is no parent, and
            // otherwise a one-element list holding the direct parent.
            if (department.getParentId() == null) {
                return null;
            }
            deptList.add(get(department.getParentId()));
        }
        return deptList;
    }

    /**
     * 部门树，父节点ID
     * @param deptid 某个部门ID
     * @return 所有上级部门ID
     */
    public List<String> getParentIds(String deptid) {
        // Follows parentId through the DAO one level at a time instead of reading the stored
        // parentIds. The result is nearest parent first and stops at the first department that has
        // no parent or cannot be loaded.
        List<String> parentIds = new ArrayList<String>();
        return collectParentIds(deptid, parentIds);
    }

    /**
     * Recursion depth equals the number of ancestors; the same list is filled and returned at
     * every level.
     */
    private List<String> collectParentIds(String deptid, List<String> parentIds) {
        if (deptid == null) {
            return parentIds;
        }
        Department dept = this.baseDao.get(Department.class, deptid);
        if ((dept != null) && (StringUtil.isNotEmpty(dept.getParentId()))) {
            parentIds.add(dept.getParentId());
            return collectParentIds(dept.getParentId(), parentIds);
        }
        return parentIds;
    }


    @Transactional
    public Department put(Department department) {
        // jCh is recomputed from the name on every update, and an empty parentId is stored as null
        // so the root keeps the form getRoot looks for.
        department.setjCh(Hanzi2Pinyin.getAttributeName(department.getName()));
        if (department.getParentId().equals("")) {
            department.setParentId(null);
        }
        // The stored entity is loaded before the form is copied onto it, so oldName is the
        // persisted name and a rename can be pushed to descendants first.
        Department entity = baseDao.get(Department.class, department.getId());
        String oldName = entity.getName();
        String newName = department.getName();
        // Descendants carry their ancestors' names in parentNames, so a rename rewrites the
        // department's entry in the parentNames of its descendants. For example, renaming "Sales"
        // to "Market" turns "Sales->HQ" into "Market->HQ".
        if (!oldName.equals(newName)) {
            updateChildDeptTreeName(department.getId(), newName);
        }
        DomainUtil.setFormObjToEntityObj(department, entity);
        // The name is set again after the copy, so the saved name is always the submitted one,
        // whatever setFormObjToEntityObj does with it.
        entity.setName(newName);

        entity.setUpdateTime(DateUtil.format());

        baseDao.update(entity);
        // The extension row is tied to this department's id before it is updated; when the form
        // carries none, the existing row is left untouched.
        DeptAppend deptAppend = department.getAppend();
        if (deptAppend != null) {
            deptAppend.setDepartmentId(entity.getId());
            updateDepAppend(deptAppend);
        }
        return entity;
    }

    /**
     * 更改部门附属表
     * @param deptAppend
     */
    public void updateDepAppend(DeptAppend deptAppend) {
        baseDao.update(deptAppend);
    }

    /**
     * 更改子级部门关系名称
     * @param deptId
     * @param newName
     */
    public void updateChildDeptTreeName(String deptId, String newName) {
        // Reads the descendants of deptId through the query cache and updates each one by one;
        // when called from put it runs inside put's transaction. The department's name stands in
        // parentNames at the place its id has in parentIds.
        List<Department> depts = baseDao.findByHql(CacheContract.CACHEABLE, "from Department as c where c.parentIds like ? or c.parentIds like ? or c.parentIds like ? or c.parentIds=? "
                , "%," + deptId + ",%", deptId + ",%", "%," + deptId, deptId);
        for (Department department : depts) {
            String[] names = department.getParentNames().split("->", -1);
            names[Arrays.asList(department.getParentIds().split(",")).indexOf(deptId)] = newName;
            department.setParentNames(String.join("->", names));
            baseDao.update(department);
        }
    }

    /**
     * @param department 输入部门
     */
    @Transactional
    public String put2JSON(Department department) {
        return put(department).toJSONString();
    }

    /**
     * @param department 新增某个部门
     */
    @Transactional
    public Department post(Department department) {
        String parentId = department.getParentId();
        // A new department goes to the end of its siblings. orderCode is one past the current
        // maximum under the same parent, or 1 when MAX returns null because there are no siblings
        // yet.
        Integer orderCode = getMaxOrderId(parentId);
        if (orderCode == null) {
            department.setOrderCode(1); //部门顺序
        } else {
            department.setOrderCode(orderCode + 1);
        }
        if (StringUtil.isEmpty(department.getId())) {
            department.setId(null);
        }
        department.setDeleted(0);
        department.setParent(get(department.getParentId()));
        department.setjCh(Hanzi2Pinyin.getAttributeName(department.getName()));


        // Ancestor fields are derived from the parent. parentIds is the parent id followed by the
        // parent's parentIds, and parentNames is the parent name, "->" and the parent's
        // parentNames. For a parent P with "G,R" and "G->R", the child gets "P,G,R", "P->G->R" and
        // level 3. Without a parent both fields stay empty and the level is 0.
        String parentIds = "";
        String parentNames = "";
        Department dept = baseDao.get(Department.class, parentId);
        if (parentId != null && parentId.trim().length() > 0) {
            if (dept.getParentIds() != null && dept.getParentNames() != null) {
                // A parent whose parentIds is the empty string yields "R,"; split drops the
                // trailing empty piece, so getLevelByIds still gives 1.
                parentIds = parentId + "," + dept.getParentIds();
                parentNames = dept.getName() + "->" + dept.getParentNames();
            } else {
                parentIds = parentId;
                parentNames = dept.getName();
            }
        }
        department.setParentIds(parentIds);
        department.setParentNames(parentNames);
        department.setLevelNum(String.valueOf(getLevelByIds(department.getParentIds()))); //层级暂时取ParentIds的长度


        department.setInsertTime(DateUtil.format());
        department.setUpdateTime(DateUtil.format());

        // Saved first because the counter update, the DepartmentState row and the DeptAppend row
        // below all rely on department.getId().
        baseDao.save(department); //保存部门
        //更新父部门的子部门数量count
        String deptId = department.getParentId();
        // The parent's childDeptNum rises by one through a bulk HQL update; delete lowers it
        // again.
        if (deptId != null && deptId.trim().length() > 0) {
            baseDao.execNoResultHql(
                    "update DepartmentState as d set d.childDeptNum=d.childDeptNum+1 where d.departmentId=?",
                    deptId
            );
        }
        //附属DepartmentState表
        DepartmentState ds = new DepartmentState();
        // Every department gets its own DepartmentState row, which later inserts and deletes
        // adjust by departmentId.
        ds.setDepartmentId(department.getId());
        baseDao.save(ds); //保存部门状态
        //附属扩展表
        DeptAppend deptAppend = department.getAppend();
        // An extension row is always created, empty when the form brought none, so each new
        // department starts with a DeptAppend row.
        if (deptAppend != null) {
            deptAppend.setDepartmentId(department.getId());
            baseDao.save(deptAppend); //保存部门扩展
        } else {
            DeptAppend deptAppendI = new DeptAppend();
            deptAppendI.setDepartmentId(department.getId());
            baseDao.save(deptAppendI); //保存部门扩展
        }
        return department;
    }

    /**
     * @param parentId 父节点部门ID
     */
    public Integer getMaxOrderId(String parentId) {
        // Returns null when the parent has no children yet; with a null parentId the SQL
        // comparison matches no rows, so root-level inserts also get null and start at 1.
        return (Integer) baseDao.getUniqueResultByHql("SELECT MAX(e.orderCode) FROM Department as e WHERE e.parentId= ?", parentId);
    }

    /**
     * Counts the comma-separated entries: null or "" gives 0, and "P,G,R" gives 3.
     */
    public int getLevelByIds(String parentIds) {
        int number = 0;
        if (parentIds == null || "".equals(parentIds)) {
            return number;
        }
        String[] splits = parentIds.split(",");
        number = splits.length;
        return number;
    }

    /**
     * @param department 输入部门
     */
    @Transactional
    public String post2JSON(Department department) {
        return post(department).toJSONString();
    }

    /**
     * 标识删除部门
     *
     * @param ids 部门ID数组
     */
    @Transactional
    public boolean delete(final String[] ids) {
        // One timestamp and the current staff member are read once and shared by all ids in the
        // call.
        String deleteTime = DateUtil.format(new Date());
        Staff currentUser = AuthInfoUtil.getStaff();
        for (String id : ids) {
            // Loaded before the checks so its parentId is at hand for the parent counter update
            // after the soft delete.
            Department department = baseDao.get(Department.class, id);
            //验证
            int staffcnt = baseDao.getCountByHql("select count(*) from Staff where deleted=0 and departmentId=?", id);
            // Roles and non-deleted child departments are added to the staff count, so one sum
            // covers all three kinds of dependents.
            staffcnt += baseDao.getCountByHql("select count(*) from Role where deleted=0 and departmentId=?", id);
            staffcnt += baseDao.getCountByHql("select count(*) from Department where deleted=0 and parentId=?", id);
            // Any dependent blocks deletion. The exception is unchecked, so under this transaction
            // the soft deletes already applied for earlier ids in the same call are rolled back as
            // well.
            if (staffcnt != 0) {
                throw new ConstraintViolationException("当前部门存在级联关系，禁止删除", new SQLException(), "用户或用户组关联");
            }

            //1.标识删除
            baseDao.execNoResultHql("update Department set updateTime=?, deleted=? where id=?", deleteTime, 1, id);
            // 更新父部门的子部门数量count
            baseDao.execNoResultHql("update DepartmentState as d set d.childDeptNum=(d.childDeptNum-1) where departmentId=?"
                    , department.getParentId()
            );
            //2.删除已设权限
            baseDao.execNoResultHql("delete from ResourcePermission where ownerType=? and ownerId=?", 2, id);
            //3.记录日志
            LoggerBox.BUSINESS_LOGGER.record("3", currentUser.getName()
                    + "(" + currentUser.getId()
                    + ")删除了" + Department.class
                    + "(" + id + ")"
            );
        }
        //防止数据库初始情形组织树异常(主要原因：先删除子再删除父)
        baseDao.execNoResultHql("update DepartmentState as d set d.childDeptNum=0 where d.childDeptNum<0");
        // Returns true whenever no exception was thrown; a blocked delete surfaces as the
        // exception, never as false.
        return true;
    }

    /**
     * 延迟加载部门数
     * @param id    加载某个节点，首次访问
     */
    public String lazyDeptTreeService(final String id
            , final Staff user
            , final String level
    ) {
        // Only the login name "administrator" starts from getRoot; everyone else starts at the
        // root department granted by accessDeptService.
        boolean isAdmin = "administrator".equals(user.getLoginName());
        // With no id the tree is being opened, so a single root node is returned; with an id, that
        // node's direct children are returned for expansion.
        List<Department> listDepts = new ArrayList<>();
        DepartmentService departmentService = SpringContextHolder.getBean("departmentService");
        if (id == null) { //首次访问
            if (isAdmin) {
                Department root = departmentService.getRoot();
                listDepts.add(root);
            } else {
                listDepts.add(accessDeptService.getAccessDeptByStaffId(user.getId()));
            }
        } else {
            for (Department d : departmentService.getChild(id)) {
                listDepts.add(d);
            }
        }

        List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();

        for (Department department : listDepts) {
            Department dept = new Department();
            // Each department is copied into a fresh Department before the flags are set, so
            // isParent is changed on the copy, not on the loaded entity.
            DomainUtil.setFormObjToEntityObj(department, dept);
            //本节树深度应小于指定树展示深度
            String mlevel = dept.getLevelNum();   //层级暂时取ParentIds的长度
            // A node is marked expandable when it has non-deleted children.
            if (departmentService.getChild(dept.getId()) != null && departmentService.getChild(dept.getId()).size() > 0) {
                dept.setIsParent(true);
            }
            //指定了层级时存在层级限制
            if (!StringUtil.isEmpty(level) && dept.getParentId() != null) {
                //当前节点，其传递的深度值，有权限访问否
                if (Integer.parseInt(mlevel) <= Integer.parseInt(level)) {
                    //当前节点是最深层次，折叠显示
                    if (Integer.parseInt(mlevel) == Integer.parseInt(level)) {
                        // At exactly the requested level the node is shown without an expand
                        // toggle, and deeper nodes are dropped. With level "2", a node at levelNum
                        // "2" is shown collapsed and one at "3" is omitted.
                        dept.setIsParent(false);
                    }
                    mapList.add(ztreeDeptHelp.parseObjToMap(dept, null));
                }
            } else {
                // With no level given, or for a node without parentId such as the root, every node
                // is added.
                mapList.add(ztreeDeptHelp.parseObjToMap(dept, null));
            }
        }
        // The node maps are returned as a JSON array string for the tree view.
        return new JSONArray(mapList).toString();
    }

    /**
     * 查询树搜索对象
     * @param   user
     * @param   contextPath 应用上下文路径
     * 
     * @param   keyword
     */
    public String searchTreeService(Staff user, String contextPath, String keyword) {
        // LinkedHashSet keeps nodes in first-found order and ignores repeats, as judged by
        // Department's equals, when ancestor chains of several matches overlap.
        Set<Department> mset = new LinkedHashSet<>();
        //0.当前员工可访问的根节点
        Department root = getAccessDeptsByUser(user);
        //1.查询关键字
        List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
        // Matches are non-deleted departments whose name contains the keyword anywhere, in
        // orderCode order.
        List<Department> matches = searchDept("%" + keyword + "%");
        if (matches != null && matches.size() > 0) {
            for (Department match : matches) {
                // A match that is the accessible root or has the root's id among its parentIds is
                // added together with its whole path up to the root.
                //jsTree,点击节点需要将其上级以至root都展开
                String parentIds = match.getParentIds();
                //如果在可访问根下（或就是根），VISIT; 否则跳过
                if (match.getId().equals(root.getId())
                        || ("," + parentIds + ",").indexOf("," + root.getId() + ",") >= 0
                        ) {
                    //1.1 include=true||false
                    addDeptsNodes(mset, match.getId(), root.getId());
                } else {
                    // A match outside the accessible root is skipped, and the scan goes on with
                    // the later matches.
                    continue;
                }
            }
        }
        //2.设置当前节点是否含有子节点，点击开关时确定动态加载
        for (Department dept : mset) {
            // Each collected node gets isParent from its child count, and parent nodes are opened
            // so the path to every match shows expanded.
            int childNum = getChild(dept.getId()).size();
            if (childNum > 0) {
                dept.setIsParent(true);
                dept.setOpen(true);
            } else {
                dept.setIsParent(false);
            }
            // contextPath is passed to the node map, which puts it in front of the icon path.
            Map<String, Object> zNode = ztreeDeptHelp.parseObjToMap(dept, contextPath);
            mapList.add(zNode);
        }
        return new JSONArray(mapList).toString();
    }

    /**
     * 找到空间关键字所在，全部节点
     * @param dmtSet
     * @param includeId
     * @param rootId 方法入参的mset中必须有此属性,用于返回
     */
    public void addDeptsNodes(Set<Department> dmtSet, String includeId, String rootId) {
        // Walks from includeId up through parentId, adding each department, until the root id is
        // reached or a department cannot be loaded. The root is added before stopping, so the set
        // holds the full path from the match to the root.
        while (true) {
            Department  dept = this.baseDao.get(Department.class, includeId);
            if (dept != null) {
                dmtSet.add(dept);
                includeId = dept.getId();
                if (includeId.equals(rootId)) {
                    break;
                }
                includeId = dept.getParentId();
                continue;
            }
            // 上级链中断时停止，避免死循环
            break;
        }
    }

    /**
     * @param  param
     */
    public List<Department> searchDept(String param) {
        // The caller supplies any wildcards in param; searchTreeService wraps the keyword in %.
        return baseDao.findByHql("from Department as c where c.deleted=0 and c.name like ?"
                + " order by c.orderCode asc"
                , param
        );
    }

    /**
     * 获取当前用户可访问的根节点
     * @param currentUser
     */
    public Department getAccessDeptsByUser(Staff currentUser) {
        // Uses the same rule as the lazy tree: the "administrator" login gets getRoot, everyone
        // else gets the granted root.
        boolean isAdmin = "administrator".equals(currentUser.getLoginName());
        Department root = null;
        if (isAdmin) {
            root = getRoot();
        } else {
            //当前人员的权限部门树
            root = accessDeptService.getAccessDeptByStaffId(currentUser.getId());
        }
        return root;
    }
    /**
     * 部门排序方法
     */
    @Transactional
    public void sort(String dept_p_id) {
        DepartmentService departmentService = SpringContextHolder.getBean("departmentService");
        // A leading comma is stripped so split yields no empty first id; for example ",b,a,c"
        // becomes [b, a, c].
        if (dept_p_id.indexOf(",") == 0) {
            dept_p_id = dept_p_id.substring(1);
        }
        String[] ids = dept_p_id.split(",");
        List<String> list = Arrays.asList(ids);
        // 以参数占位符传入ID
        StringBuilder placeholders = new StringBuilder();
        // Adds one ? per id, so the ids travel as parameters; three ids give "?,?,?".
        for (int i = 0; i < ids.length; i++) {
            placeholders.append(i == 0 ? "?" : ",?");
        }
        //获取当前的最小orderCode
        List<Object> ordercodes = baseDao.findByHql(CacheContract.CACHEABLE
                , "select min(orderCode) from Department where id in ("
                        + placeholders + ")"
                , list.toArray()
        );

        // The listed ids are renumbered consecutively from their smallest current orderCode, in
        // the order given. With b=5, a=3, c=7 and input "b,a,c", the minimum is 3, so b gets 3, a
        // 4 and c 5; departments not in the list keep their codes.
        int currentcount = 0;
        if (ordercodes.size() > 0) {
            // The minimum is parsed from its string form, so it works whatever numeric type the
            // query returns.
            currentcount = Integer.parseInt(String.valueOf(ordercodes.get(0)));
        }
        for (String id : ids) {
            Department dept = departmentService.get(id);
            dept.setOrderCode(currentcount++);
            dept.setUpdateTime(DateUtil.format(new Date()));
            baseDao.update(dept);
        }
    }

    /**
     * 导出部门Excel
     * @param page<br>
     */
    @Transactional(readOnly = true)
    public HSSFWorkbook exportExcel(Page page) {
        // The export is limited to the current user's accessible root: non-deleted departments
        // whose parentId is the root or whose parentIds holds its id, checked ids included.
        String currentUserId = AuthInfoUtil.getStaffID();
        String rootId = accessDeptService.getAccessDeptIdByStaffId(currentUserId);

        //1 条件查询
        String prefixWhere = "deleted=0 and (parentId = ? or concat(',', parentIds, ',') like ?)";
        WhereStatementWrapper wrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition
                , prefixWhere
                , rootId, "%," + rootId + ",%"
        );
        page.searchCondition = wrapper.getStatement();
        Object[] paramArr = wrapper.getParams();
        //2 排序 默认(orderCode asc)
        page.orderCondition = CTProcesser.rewriteOrderStr(page.orderCondition, initialOrderStr);
        //3 导出
        String[] ck_ids = CurrentInfo.getRequest().getParameterValues("ck_ids");
        StringBuilder sb = new StringBuilder("from Department");
        // When ck_ids are sent, the export lists those ids within the accessible root and they
        // replace the search parameters; otherwise the wrapped search condition and its
        // parameters are used.
        if (ck_ids != null && ck_ids.length > 0) {
            List<Object> ckParams = new ArrayList<Object>(Arrays.asList(rootId, "%," + rootId + ",%"));
            ckParams.addAll(Arrays.asList(ck_ids));
            paramArr = ckParams.toArray();
            sb.append(" where " + prefixWhere + " and id in (");
            // Each id appends "?,"; on the last id the trailing comma is removed and the list
            // closed, so three ids give " where ... and id in (?,?,?) ".
            for (int i = 0, j = ck_ids.length; i < j; i++) {
                sb.append("?,");
                if (i == j - 1) {
                    sb.deleteCharAt(sb.length() - 1).append(") ");
                }
            }
        } else {
            sb.append(page.searchCondition);
        }
        // The order clause is appended in both branches before the query runs.
        List<Object> deptList = baseDao.findByHql(sb.append(page.orderCondition).toString(), paramArr);
        //4 设置属性名+表头名 [key-(一个单元格）]
        Map<String, String> selectsMap = new LinkedHashMap<>();
        // Keys are column headers in the form ExcelOperator reads, and values are the property
        // paths taken from each Department; LinkedHashMap keeps the columns in this order.
        selectsMap.put("部门名称;;1", "name");
        selectsMap.put("父部门;;1", "parent.name");
        selectsMap.put("部门路径;;1", "parentNames");
        return ExcelOperator.createExcel(deptList, selectsMap);
    }

    /**
     * The single-argument form required by IService always returns null; JSON paging goes through
     * the overload that takes deptid.
     */
    @Override
    public String get2JSON(Page page) {
        return null;
    }
}
