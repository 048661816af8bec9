/*
 * Reads and rewrites per-visitor widget permissions, stored as AccessWidget rows within a widget
 * group and optionally keyed by a service code. The service codes in use are returned as a JSON
 * list. Permission rows for one code, or for no code, become a JSON array of row id, access type,
 * labeled name and widget id. When a visitor has no default rows, the result falls back to the
 * whole group's widgets from WidgetService. Saving first deletes the visitor's rows for the
 * submitted widgets, then inserts one row per selected access type.
 */
package bap.pp.strongbox.access.service;

import bap.core.dao.cache.CacheContract;
import bap.core.service.BaseService;
import bap.pp.core.access.domain.AccessWidget;
import bap.pp.core.access.domain.form.SaveAccessWidgetForm;
import bap.pp.core.widget.domain.Widget;
import bap.pp.core.widget.service.WidgetService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service("accessWidgetServiceCore")
public class AccessWidgetService extends BaseService {

	@Autowired
	private WidgetService widgetService;

	/**
	 * 获取功能组下已配置的业务代码
	 * 
	 * @param widgetGroupId
	 * @return
	 */
	public List<String> getServiceCodeService(String widgetGroupId) {
		// group by serviceCode makes each non-null code appear once; deleted rows are left out.
		List<String> serviceCodeList = baseDao
				.findByHql(
						CacheContract.CACHEABLE,
						"select serviceCode from AccessWidget where "
								+ " widgetGroupId=? and deleted = 0 and serviceCode is not null group by serviceCode ",
						new Object[] { widgetGroupId });
		return serviceCodeList;
	}

	/**
	 * 把业务代码转换为Json
	 * 
	 * @param widgetGroupId
	 * @return
	 */
	public String getServiceCodeJsonService(String widgetGroupId) {
		List<String> codeList = getServiceCodeService(widgetGroupId);
		List<String> endCodeList = new ArrayList<String>();
		// The leading "无" entry is added only when at least one code exists. For codes ["A","B"]
		// the result is ["无","A","B"]; with no codes it is "[]".
		if (codeList.size() > 0) {
			endCodeList.add("无");
		}
		endCodeList.addAll(codeList);
		return new JSONArray(endCodeList).toString();
	}

	/**
	 * 获取对应权限功能服务列表，若传入服务代码不为空则查找该服务代码的配置权限；若为空则查找默认配置权限，若无默认配置权限则返回功能组的全部功能
	 * 
	 * @param widgetGroupId
	 * @param userTypeCode
	 * @param visitorId
	 * @param serviceCode
	 * @return
	 */
	public String getAccessWidgetJsonService(String widgetGroupId, String userTypeCode, String visitorId, String serviceCode) {
		List<AccessWidget> awList = new ArrayList<AccessWidget>();
		// A non-empty serviceCode selects that code's rows; null or empty selects the default
		// rows, which are stored with a null serviceCode.
		if (serviceCode != null && !"".equals(serviceCode)) {
			awList = baseDao.findByHql(
					CacheContract.CACHEABLE,
					"from AccessWidget " + "where widgetGroupId=? and  userTypeCode=? and visitorId=? and serviceCode =? and deleted = 0 ",
					new Object[] { widgetGroupId, userTypeCode, visitorId, serviceCode });
		} else {
			awList = baseDao.findByHql(
					CacheContract.CACHEABLE,
					"from AccessWidget " + "where widgetGroupId=? and  userTypeCode=? and visitorId=? and serviceCode is null and deleted = 0 ",
					new Object[] { widgetGroupId, userTypeCode, visitorId });
			// The fallback applies only in the default branch and only when a visitorId is given.
			// A visitor with no default rows then gets every widget in the group instead of an
			// empty list.
			if (visitorId != null && (awList == null || awList.size() == 0)) {
				return widgetService.getWidgetJsonService(widgetGroupId);
			}
		}
		return parseAccessWidgetToJson(awList);
	}

	/**
	 * 功能权限转换为Json字符串
	 * 
	 * @param awList
	 * @return
	 */
	private String parseAccessWidgetToJson(List<AccessWidget> awList) {
		List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
		// Each row's Widget is read directly, so every AccessWidget passed in is expected to carry
		// one.
		for (AccessWidget aw : awList) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("awId", aw.getId());// AW的主键Id
			map.put("accessType", aw.getAccessType());// 功能授权类型
			Widget widget = aw.getWidget();
			String name = widget.getName();
			String resourceType = widget.getResourceTypeCode();
			// Resource type "10" or "11" appends a bracketed label; for example, "Save" with type
			// "10" becomes "Save[按钮]". Other types keep the plain name.
			if ("10".equals(resourceType)) {
				name = name + "[按钮]";
			} else if ("11".equals(resourceType)) {
				name = name + "[控件]";
			}
			map.put("name", name);
			map.put("widgetId", widget.getId());// 功能ID
			mapList.add(map);
		}
		return new JSONArray(mapList).toString();
	}

	/**
	 * 保存功能权限按钮是否可进行过滤等参数的配置
	 * 
	 * @param form
	 */
	public void accessWidgetSaveService(SaveAccessWidgetForm form) {
		int[] accessTyps = form.getAccessTypes();
		String[] widgetIds = form.getWidgetIds();
		ArrayList<String> widgetIdList = new ArrayList<String>();
		// Copies into a mutable list so the sentinel can be appended; the form's array is left
		// unchanged.
		widgetIdList.addAll(Arrays.asList(widgetIds));
		// Keeps the in-list non-empty, so with no widget ids it still holds one value and one
		// placeholder and the delete stays valid SQL. For ids ["a","b"] the list becomes
		// ["a","b","-1"] and the placeholders "?,?,?".
		widgetIdList.add("-1");
		String serviceCode = form.getServiceCode();
		String userTypeCode = form.getUserTypeCode();
		String visitorId = form.getVisitorId();
		String widgetGroupId = form.getWidgetGroupId();
		String menuCode = form.getMenuCode();
		boolean isNull = false;
		// Blank or whitespace-only codes count as absent, so both the delete and the saved rows
		// use null rather than an empty string.
		if (serviceCode == null || serviceCode.trim().length() == 0) {
			isNull = true;
			serviceCode = null;
		}
		// 功能IDS的占位符，用于Sql in语句
		String widgetIdInSql = StringUtils.collectionToDelimitedString(Collections.nCopies(widgetIdList.size(), "?"), ",");
		// Parameter order must follow the placeholders: user type, visitor, widget ids, then
		// serviceCode, which is added only in the non-null branch.
		List<Object> params = new ArrayList<Object>();
		params.add(userTypeCode);
		params.add(visitorId);
		params.addAll(widgetIdList);
		// 删除所有对应用户类型，资源，业务ID的功能授权
		if (isNull) {
			baseDao.execNoResultHql(
					"delete AccessWidget where userTypeCode=? and visitorId=? and widgetId in (" + widgetIdInSql + ") and serviceCode is null ",
					params.toArray());
		} else {
			params.add(serviceCode);
			baseDao.execNoResultHql("delete AccessWidget where userTypeCode=? and visitorId=? and widgetId in (" + widgetIdInSql
					+ ") and serviceCode=?", params.toArray());
		}

		// 重新保存勾选的功能权限
		if (accessTyps != null) {
			// Deletion runs first, so these inserts replace rather than duplicate the grants for
			// the submitted widgets. accessTypes is matched to widget ids by position, and an
			// entry of -1 saves no row for that widget.
			for (int i = 0; i < accessTyps.length; i++) {
				int type = accessTyps[i];
				if (type != -1) {
					AccessWidget aw = new AccessWidget();
					String wId = widgetIdList.get(i);
					aw.setMenuCode(menuCode);
					aw.setAccessType(type);
					aw.setServiceCode(serviceCode);
					aw.setUserTypeCode(userTypeCode);
					aw.setVisitorId(visitorId);
					aw.setWidgetGroupId(widgetGroupId);
					aw.setWidgetId(wId);
					baseDao.save(aw);
				}
			}
		}
	}
}
