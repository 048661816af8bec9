/*
 * Lists WidgetGroup records by page, optionally limited to one menu. It also reads, saves, updates
 * and deletes them by id or uniqueCode, offers JSON wrappers over these calls, and builds a flat
 * node list for a tree side menu. The menu builder gets menu resources either straight from the
 * Resource table, for one fixed staff id, or through PermissionService. It then queries each
 * resource's widget groups and links every node to its parent through pid. put loads the stored
 * group and copies only the menu, name and uniqueCode onto it, while post stamps the insert and
 * update times before saving.
 */
package bap.pp.core.widget.service;

import bap.core.config.util.web.CurrentInfo;
import bap.core.ct.CTProcesser;
import bap.core.ct.WhereStatementWrapper;
import bap.core.dao.cache.CacheContract;
import bap.core.formbean.Page;
import bap.core.service.BaseService;
import bap.pp.core.staff.domain.Staff;
import bap.pp.core.widget.domain.WidgetGroup;
import bap.pp.strongbox.permission.service.PermissionService;
import bap.pp.strongbox.resource.domain.Resource;
import bap.util.DateUtil;
import bap.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class WidgetGroupService extends BaseService {
	/**
	 * The default order passed to rewriteOrderStr; it is empty, so only the caller's order
	 * applies.
	 */
	private String initialOrderStr = "";
	@Autowired
	private PermissionService permissionService;

	/**
	 * 分页查询组件组
	 * 
	 * @param page
	 * @param menuId
	 * @return
	 */
	@Transactional(readOnly = true)
	public Page get(Page page, String menuId) {

		// parseWhere2Wrapper merges page.searchCondition with the optional menu filter and its
		// parameter.
		WhereStatementWrapper wrapper;
		if (StringUtil.isNotEmpty(menuId)) {
			wrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition,
					" menuId=? ", new Object[] { menuId });

		} else {
			wrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition, "",
					new Object[] {});

		}
		// The rewritten statement replaces the page's search condition and is appended directly
		// after the entity name in both the count and the page query.
		page.searchCondition = wrapper.getStatement();
		Object[] params = wrapper.getParams();
		page.total = baseDao.getCountByHql("select count(*) from WidgetGroup"
				+ page.searchCondition, params);
		// The order rewrite and the page query are skipped when nothing matches.
		if (page.total > 0) {
			page.orderCondition = CTProcesser.rewriteOrderStr(
					page.orderCondition, initialOrderStr);
			page.data = baseDao.pageByHql("from WidgetGroup"
					+ page.searchCondition + page.orderCondition, page.page,
					page.pageSize, params);
		}
		return page;
	}

	/**
	 * 根据用户以及树加载，生成组件侧边菜单
	 * 
	 * @param staff
	 * @param menuName
	 * @return
	 */
	@Transactional(readOnly = true)
	public List<Map<String, Object>> menuWidgetGroup(Staff staff, String menuName) {
		List<Map<String, Object>> menus = new ArrayList<Map<String, Object>>();
		List<Resource> list;
		// 获取树上所有节点并且根据orderCode排序
		if ("402881f7347e754501347e9d325c0003".equals(staff.getId())) {
			// An empty menuName applies no name filter; "sys" becomes the pattern "%sys%".
			if(StringUtil.isEmpty(menuName))
				list = baseDao.findByHql(CacheContract.CACHEABLE,
						"from Resource where type=0  order by orderCode asc" , new Object[] {});
			else
				list = baseDao.findByHql(CacheContract.CACHEABLE,
						"from Resource where type=0 and name like ? order by orderCode asc" , new Object[] {"%" + menuName+"%"});
		} else {
			list = permissionService.listMenuResources(staff, menuName);
		}
		// A null or empty resource list yields an empty menu list.
		if (!CollectionUtils.isEmpty(list)) {
			for (Resource resource : list) {
				// 添加目录
				Map<String, Object> menu = new HashMap<String, Object>();
				menu.put("id", resource.getId());
				menu.put("name", resource.getName());
				menu.put("pid", resource.getPid());
				menu.put("nodetype", "menu");
				menu.put("nocheck", true);
				menu.put("open", true);
				// 添加组件组
				List<WidgetGroup> widgetGroup = baseDao
						.findByHql("from WidgetGroup where menuId=?",
								new Object[] { resource.getId() });
				if (!CollectionUtils.isEmpty(widgetGroup)) {
					for (WidgetGroup m : widgetGroup) {
						// The context path comes from the current session, so this needs an active
						// request session.
						String contextPath = CurrentInfo.getSession().getServletContext().getContextPath();
						Map<String, Object> nodes = new HashMap<String, Object>();
						nodes.put("id", m.getId());
						nodes.put("name", m.getName());
						nodes.put("pid", resource.getId());
						nodes.put("nodetype", "widgetGroup");

						nodes.put("icon", contextPath + "/base/plugins/zTree_v3/metroStyle/img/widgetGroup.png");
						// Group nodes are checkable and menu nodes are not, so only widget groups
						// can be ticked in the zTree.
						nodes.put("nocheck", false);
						menus.add(nodes);
					}
				}
				// Each menu node is added after its groups, so a menu's groups come before it in
				// the list.
				menus.add(menu);
			}
		}
		return menus;
	}

	@Transactional(readOnly = true)
	public String get2JSON(Page page, String menuId) {
		return this.get(page, menuId).toJSONString();
	}

	/**
	 * 获取对象
	 * 
	 * @param id
	 * @return
	 */
	@Transactional(readOnly = true)
	public WidgetGroup get(String id) {
		WidgetGroup widgetGroup = baseDao.get(WidgetGroup.class,
				id);
		return widgetGroup;
	}

	@Transactional(readOnly = true)
	public WidgetGroup getByUniqueCode(String uniqueCode) {
		WidgetGroup widgetGroup = baseDao.getUniqueByPk(
				WidgetGroup.class, "uniqueCode", uniqueCode);
		return widgetGroup;
	}

	@Transactional(readOnly = true)
	public List<WidgetGroup> getListByUniqueCode(String uniqueCode) {
		// This is a substring match; "ab" matches both "ab" and "xaby".
		List<WidgetGroup> widgetGroup = baseDao.findByHql(
				"from WidgetGroup where uniqueCode like ?",
				new Object[] { "%" + uniqueCode + "%" });
		return widgetGroup;
	}

	/**
	 * 获取JSON格式对象
	 * 
	 * @param id
	 * @return
	 */
	@Transactional(readOnly = true)
	public String get2JSON(String id) {
		return get(id).toJSONString();
	}

	/**
	 * 保存更新对象
	 * 
	 * @param widgetGroup
	 */
	@Transactional
	public WidgetGroup put(WidgetGroup widgetGroup) {
		WidgetGroup group = baseDao.load(WidgetGroup.class,
				widgetGroup.getId());
		// An empty menuId clears the menu link; otherwise the menu is looked up and both menu and
		// menuId are copied.
		if (StringUtil.isEmpty(widgetGroup.getMenuId())) {
			group.setMenu(null);
		} else {
			Resource menu = baseDao.get(Resource.class,
					widgetGroup.getMenuId());
			group.setMenu(menu);
			group.setMenuId(widgetGroup.getMenuId());
		}
		group.setName(widgetGroup.getName());
		// put stamps the update time with DateUtil's no-argument format, while post passes
		// "yyyy-MM-dd HH:mm:ss".
		group.setUpdateTime(DateUtil.format());
		group.setUniqueCode(widgetGroup.getUniqueCode());
		baseDao.update(group);
		return group;
	}

	/**
	 * 保存更新对象JSON格式
	 * 
	 * @param widget
	 * @return
	 */

	@Transactional
	public String put2JSON(WidgetGroup widget) {
		return put(widget).toJSONString();
	}

	/**
	 * 保存对象
	 * 
	 * @param widgetGroup
	 * @return
	 */
	@Transactional
	public WidgetGroup post(WidgetGroup widgetGroup) {
		if (StringUtil.isEmpty(widgetGroup.getMenuId())) {
			widgetGroup.setMenu(null);
		} else {
			widgetGroup.setMenu(baseDao.get(Resource.class, widgetGroup.getMenuId()));
		}
		widgetGroup.setInsertTime(DateUtil
				.format("yyyy-MM-dd HH:mm:ss"));
		widgetGroup.setUpdateTime(DateUtil
				.format("yyyy-MM-dd HH:mm:ss"));

		baseDao.save(widgetGroup);
		return widgetGroup;
	}

	@Transactional
	public String post2JSON(WidgetGroup widgetGroup) {
		return post(widgetGroup).toJSONString();
	}

	@Transactional
	public boolean delete(String[] ids) {
		int count = baseDao.delete(WidgetGroup.class, (Serializable[]) ids);
		// The result is true only when the deleted count equals the number of ids; for example, 3
		// ids with 2 rows removed gives false.
		if (count == ids.length) {
			return true;
		} else
			return false;
	}

	@Transactional
	public void delete(String uniqueCode) {
		// This bulk HQL delete removes every group whose uniqueCode equals the argument exactly,
		// not by substring.
		baseDao.execNoResultHql(
				"delete from WidgetGroup where uniqueCode=?",
				new Object[] { uniqueCode });

	}

}
