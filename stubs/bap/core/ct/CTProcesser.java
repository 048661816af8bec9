/*
 * Stand-in for the maker's platform class bap.core.ct.CTProcesser (not part of this repository):
 * turns the search and order conditions of list pages into HQL with parameters.
 */
package bap.core.ct;

import bap.core.config.util.web.CurrentInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.web.util.HtmlUtils;

/**
 * 列表页查询条件处理
 * <br/>
 * 查询条件 searchCondition 为JSON数组（可被HTML转义），每项：
 * <pre>
 * {"searchPro":"属性，如 name 或 s.name；多个属性用逗号分隔时按或组合",
 *  "searchVal":"值",
 *  "searchType":"like（默认，包含）| = | != | &gt; | &gt;= | &lt; | &lt;="}
 * </pre>
 * searchVal 为空的项被忽略。属性名只能由字母、数字、下划线和点组成，值一律作为参数绑定。
 * <br/>
 * 排序条件 orderCondition 为"属性 [asc|desc], ..."。
 */
public class CTProcesser {

	private static final Pattern PROPERTY = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*");

	private static final Pattern ORDER_ITEM = Pattern.compile(
			"[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*(\\s+(?i:asc|desc))?");

	private static final Pattern ORDER_BY = Pattern.compile("^\\s*(?i:order\\s+by)\\s+");

	/**
	 * 合并固定条件与页面查询条件
	 * @param searchCondition 页面查询条件（JSON数组），可为空
	 * @param prefixWhere 固定条件，参数用?占位，可为空
	 * @param params 固定条件的参数
	 * @return 子句为" where (固定条件) and (查询条件) "，参数为固定条件参数在前、查询条件参数在后
	 */
	public static WhereStatementWrapper parseWhere2Wrapper(String searchCondition, String prefixWhere, Object... params) {
		List<Object> allParams = new ArrayList<Object>();
		if (params != null) {
			allParams.addAll(Arrays.asList(params));
		}
		List<String> parts = new ArrayList<String>();
		if (prefixWhere != null && prefixWhere.trim().length() > 0) {
			parts.add("(" + prefixWhere.trim() + ")");
		}
		String search = parseSearch(searchCondition, allParams);
		if (search.length() > 0) {
			parts.add("(" + search + ")");
		}
		StringBuilder statement = new StringBuilder();
		for (String part : parts) {
			statement.append(statement.length() == 0 ? " where " : " and ").append(part);
		}
		if (statement.length() > 0) {
			statement.append(" ");
		}
		return new WhereStatementWrapper(statement.toString(), allParams.toArray());
	}

	private static String parseSearch(String searchCondition, List<Object> params) {
		if (searchCondition == null) {
			return "";
		}
		String text = HtmlUtils.htmlUnescape(searchCondition).trim();
		if (text.length() == 0) {
			return "";
		}
		JSONArray array;
		try {
			array = text.startsWith("{") ? new JSONArray().put(new JSONObject(text)) : new JSONArray(text);
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("查询条件格式错误: " + text, e);
		}
		StringBuilder where = new StringBuilder();
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item == null) {
				continue;
			}
			String pro = item.optString("searchPro", "").trim();
			Object val = item.opt("searchVal");
			if (pro.length() == 0 || val == null || JSONObject.NULL.equals(val) || val.toString().trim().length() == 0) {
				continue;
			}
			String operator = operator(item.optString("searchType", ""));
			if (val instanceof String) {
				val = ((String) val).trim();
			}
			StringBuilder group = new StringBuilder();
			for (String property : pro.split(",")) {
				property = property.trim();
				if (!PROPERTY.matcher(property).matches()) {
					throw new IllegalArgumentException("查询属性不合法: " + property);
				}
				if (group.length() > 0) {
					group.append(" or ");
				}
				group.append(property).append(" ").append(operator).append(" ?");
				params.add("like".equals(operator) ? "%" + val + "%" : val);
			}
			if (where.length() > 0) {
				where.append(" and ");
			}
			where.append("(").append(group).append(")");
		}
		return where.toString();
	}

	private static String operator(String type) {
		String t = type == null ? "" : type.trim().toLowerCase();
		if (t.length() == 0 || "like".equals(t)) {
			return "like";
		} else if ("=".equals(t) || "eq".equals(t)) {
			return "=";
		} else if ("!=".equals(t) || "<>".equals(t) || "ne".equals(t)) {
			return "<>";
		} else if (">".equals(t) || "gt".equals(t)) {
			return ">";
		} else if (">=".equals(t) || "ge".equals(t)) {
			return ">=";
		} else if ("<".equals(t) || "lt".equals(t)) {
			return "<";
		} else if ("<=".equals(t) || "le".equals(t)) {
			return "<=";
		}
		throw new IllegalArgumentException("查询方式不合法: " + type);
	}

	/**
	 * 生成排序子句
	 * @param orderStr 页面排序条件（"属性 asc, ..."，也可是本方法已生成的" order by ..."）
	 * @param defaultOrder 默认排序（代码给定），接在页面排序之后
	 * @return " order by ..."；两者都为空时为空串
	 */
	public static String rewriteOrderStr(String orderStr, String defaultOrder) {
		List<String> items = new ArrayList<String>();
		if (orderStr != null) {
			String text = HtmlUtils.htmlUnescape(orderStr).trim();
			boolean rewritten = ORDER_BY.matcher(text + " ").find();
			if (rewritten) {
				text = ORDER_BY.matcher(text + " ").replaceFirst("").trim();
			}
			if (text.length() > 0) {
				for (String item : text.split(",")) {
					item = item.trim();
					if (!ORDER_ITEM.matcher(item).matches()) {
						throw new IllegalArgumentException("排序条件不合法: " + item);
					}
					items.add(item);
				}
				if (rewritten) {
					// 已经生成过的子句（含默认排序）原样返回
					return " order by " + String.join(", ", items) + " ";
				}
			}
		}
		if (defaultOrder != null && defaultOrder.trim().length() > 0) {
			items.add(defaultOrder.trim());
		}
		return items.isEmpty() ? "" : " order by " + String.join(", ", items) + " ";
	}

	/**
	 * 把页面上的日期时间串转为紧凑格式（去掉分隔符），如 ("08:30:00","HH:mm:ss") 得 "083000"
	 * @return 空串输入返回空串
	 */
	public static String convertToBapDateStr(String dateStr, String pattern) {
		if (dateStr == null || dateStr.trim().length() == 0) {
			return "";
		}
		String compact = pattern.replaceAll("[^A-Za-z]", "");
		String text = dateStr.trim();
		SimpleDateFormat in = new SimpleDateFormat(pattern);
		in.setLenient(false);
		try {
			return new SimpleDateFormat(compact).format(in.parse(text));
		} catch (ParseException e) {
			if (text.matches("\\d+") && text.length() == compact.length()) {
				return text;
			}
			throw new IllegalArgumentException("日期格式应为" + pattern + ": " + dateStr, e);
		}
	}

	/**
	 * 把当前请求的参数生成隐藏域，供列表页后续请求带回
	 */
	public static String generateRequestHtml() {
		HttpServletRequest request = CurrentInfo.getRequest();
		if (request == null) {
			return "";
		}
		StringBuilder html = new StringBuilder();
		Enumeration<String> names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			String[] values = request.getParameterValues(name);
			if (values == null) {
				continue;
			}
			for (String value : values) {
				html.append("<input type=\"hidden\" name=\"").append(HtmlUtils.htmlEscape(name))
						.append("\" value=\"").append(HtmlUtils.htmlEscape(value == null ? "" : value)).append("\"/>");
			}
		}
		return html.toString();
	}
}
