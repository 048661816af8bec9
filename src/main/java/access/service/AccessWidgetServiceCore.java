/*
 * Reads and saves widget permissions for one visitor within a widget group, optionally scoped by a
 * service code. On the read side, distinct non-null service codes are listed as JSON, and
 * AccessWidget rows are rendered as JSON through toJson or fall back to the whole group's widget
 * JSON from WidgetService. On the write side, saveAccessWidgets deletes the existing rows for the
 * submitted widgets and then inserts one row per index whose access type is not -1. A blank
 * service code is stored as null, which is why the read side queries "serviceCode is null" when no
 * code is given.
 */
package access.service;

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

import org.json.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service("accessWidgetServiceCore")
public class AccessWidgetServiceCore extends BaseService {

	@Autowired
	private WidgetService widgetService;

	/**
	 * 查询控件组下面已经设置了业务标识的控件 不查询设置为空的
	 * 
	 * @param widgetGroupId
	 * @return List<String>
	 */
	public List<String> findServiceCodes(String widgetGroupId) {
		// group by yields one entry per code, and deleted = 0 leaves out soft-deleted rows.
		return baseDao.findByHql(CacheContract.CACHEABLE,
				"select serviceCode from AccessWidget where  widgetGroupId=? and deleted = 0 and serviceCode is not null group by serviceCode ",
				new Object[] { widgetGroupId });
	}

	/**
	 * 把查询的结果修改成json字符串
	 * 
	 * @param widgetGroupId
	 * @return String
	 */
	public String getServiceCodeJson(String widgetGroupId) {
		List<String> serviceCodes = findServiceCodes(widgetGroupId);
		List<String> serviceCodeList = new ArrayList<>();
		// "无" goes first only when codes exist, so ["A","B"] becomes ["无","A","B"] while an empty
		// result stays [].
		if (serviceCodes.size() > 0) {
			serviceCodeList.add("无");
		}
		serviceCodeList.addAll(serviceCodes);
		return new JSONArray(serviceCodeList).toString();
	}

	/**
	 * 根据条件查询显示控件json
	 * 
	 * @param widgetGroupId
	 * @param userTypeCode
	 * @param visitorId
	 * @param serviceCode
	 * @return String
	 */
	public String getAccessWidgetJson(String widgetGroupId,
			String userTypeCode, String visitorId, String serviceCode) {
		List<AccessWidget> accesswidgetList = new ArrayList<>();
		// A null or empty code selects the unscoped rows, those whose serviceCode is null.
		if (serviceCode != null && !"".equals(serviceCode)) {
			accesswidgetList = baseDao
					.findByHql(
							CacheContract.CACHEABLE,
							"from AccessWidget where widgetGroupId=? and  userTypeCode=? and visitorId=? and serviceCode =? and deleted = 0 ",
							new Object[] { widgetGroupId, userTypeCode,
									visitorId, serviceCode });
		} else {
			accesswidgetList = baseDao
					.findByHql(
							CacheContract.CACHEABLE,
							"from AccessWidget where widgetGroupId=? and  userTypeCode=? and visitorId=? and serviceCode is null and deleted = 0 ",
							new Object[] { widgetGroupId, userTypeCode,
									visitorId });
			// The fallback applies only in the unscoped branch with a non-null visitorId and no
			// rows. A scoped query with no rows returns "[]".
			if (visitorId != null
					&& (accesswidgetList == null || accesswidgetList.size() == 0)) {
				// 显示整个控件组内容 且无权限选择
				return widgetService.getWidgetJsonService(widgetGroupId);
			}
		}

		return toJson(accesswidgetList);
	}

	/**
	 * access转Json
	 * 
	 * @param accesswidgetList
	 * @return String
	 */
	private String toJson(List<AccessWidget> accesswidgetList) {
		List<HashMap<String, Object>> list = new ArrayList<>();
		// Each row becomes a map with awId, accessType, name and widgetId. The row's widget must
		// be loaded, because its name, type code and id are read.
		for (AccessWidget access : accesswidgetList) {
			HashMap<String, Object> map = new HashMap<>();
			map.put("awId", access.getId());
			map.put("accessType", access.getAccessType());
			Widget widget = access.getWidget();
			String widgetName = widget.getName();
			String widgetTypeCode = widget.getResourceTypeCode();
			// Type code "10" appends a button label and "11" a control label; any other code keeps
			// the plain name.
			if ("10".equals(widgetTypeCode)) {
				widgetName += "[按钮]";
			} else if ("11".equals(widgetTypeCode)) {
				widgetName += "[控件]";
			}
			map.put("name", widgetName);
			map.put("widgetId", widget.getId());
			list.add(map);
		}
		return new JSONArray(list).toString();
	}

	/**
	 * 保存设置的权限
	 * 
	 * @param saveAccessWidgetForm
	 */
	public void saveAccessWidgets(SaveAccessWidgetForm saveAccessWidgetForm) {
		int[] accessTypes = saveAccessWidgetForm.getAccessTypes();
		String[] widgetIds = saveAccessWidgetForm.getWidgetIds();
		List<String> widgetIdList = new ArrayList<>();
		// The ids are copied into a mutable list and "-1" is appended, so the in clause always has
		// at least one value. Indices 0 to n-1 still line up with accessTypes.
		widgetIdList.addAll(Arrays.asList(widgetIds));
		widgetIdList.add("-1");
		String serviceCode = saveAccessWidgetForm.getServiceCode();
		String userTypeCode = saveAccessWidgetForm.getUserTypeCode();
		String visitorId = saveAccessWidgetForm.getVisitorId();
		String widgetGroupId = saveAccessWidgetForm.getWidgetGroupId();
		String menuCode = saveAccessWidgetForm.getMenuCode();
		boolean isNoServiceCode = false;
		// Whitespace-only codes count as none and become null, so saved rows match the
		// "serviceCode is null" read query.
		if (serviceCode == null || serviceCode.trim().length() == 0) {
			isNoServiceCode = true;
			serviceCode = null;
		}

		// 控件id以参数传入,in 条件中每个id一个占位符
		String widgetSql = StringUtils.collectionToDelimitedString(
				Collections.nCopies(widgetIdList.size(), "?"), ",");
		List<Object> params = new ArrayList<>();
		// The parameter order must follow the placeholders: userTypeCode, visitorId, the ids, then
		// serviceCode only in the scoped branch.
		params.add(userTypeCode);
		params.add(visitorId);
		params.addAll(widgetIdList);
		//把这些控件设置的权限删除再重新设置
		if (isNoServiceCode) {
			// Deleting before inserting turns the save into a replace for the listed widgets. Rows
			// for other widgets are untouched. The delete filters on user type, visitor, widget
			// ids and service code, not on widgetGroupId or menuCode.
			baseDao.execNoResultHql(
					"delete AccessWidget where userTypeCode=? and visitorId=? and widgetId in ("
							+ widgetSql + ") and serviceCode is null ",
					params.toArray());
		} else {
			params.add(serviceCode);
			baseDao.execNoResultHql(
					"delete AccessWidget where userTypeCode=? and visitorId=? and widgetId in ("
							+ widgetSql + ") and serviceCode=?", params.toArray());
		}
		//保存权限
		if (accessTypes != null) {
			for (int i = 0; i < accessTypes.length; i++) {
				int accessType = accessTypes[i];
				// accessTypes[i] pairs with widgetIdList.get(i). A value of -1 leaves that widget
				// with no row, since its old row was already deleted.
				if (accessType != -1) {//有权限
					AccessWidget accessWidget = new AccessWidget();
					String widgetId = widgetIdList.get(i);
					accessWidget.setMenuCode(menuCode);
					accessWidget.setAccessType(accessType);
					accessWidget.setServiceCode(serviceCode);
					accessWidget.setUserTypeCode(userTypeCode);
					accessWidget.setVisitorId(visitorId);
					accessWidget.setWidgetGroupId(widgetGroupId);
					accessWidget.setWidgetId(widgetId);
					// The new row carries the normalized serviceCode, null when blank, together
					// with menuCode and widgetGroupId from the form.
					baseDao.save(accessWidget);
				}
			}
		}
	}
}
