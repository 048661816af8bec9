/*
 * Stand-in for the maker's platform class bap.core.formbean.Page (not part of this repository):
 * the paging form bound from list requests and written back as JSON.
 */
package bap.core.formbean;

import bap.util.json.AliJSONUtil;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * 分页参数与结果
 * <br/>
 * 请求参数：page（页码，从1开始）、pageSize、searchCondition（查询条件，见 CTProcesser）、orderCondition（排序）。
 * <br/>
 * toJSONString 输出 {"total":总数,"page":页码,"pageSize":每页条数,"data":[...]}，
 * data 中实现 JSONString 的对象用其自身的 toJSONString。
 */
public class Page implements JSONString {

	/**
	 * 总条数
	 */
	public Integer total = 0;

	/**
	 * 页码，从1开始
	 */
	public int page = 1;

	/**
	 * 每页条数
	 */
	public int pageSize = 10;

	/**
	 * 查询条件
	 */
	public String searchCondition;

	/**
	 * 排序条件
	 */
	public String orderCondition;

	/**
	 * 当前页数据
	 */
	public Collection<?> data;

	public Integer getTotal() {
		return total;
	}

	public void setTotal(Integer total) {
		this.total = total;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public String getSearchCondition() {
		return searchCondition;
	}

	public void setSearchCondition(String searchCondition) {
		this.searchCondition = searchCondition;
	}

	public String getOrderCondition() {
		return orderCondition;
	}

	public void setOrderCondition(String orderCondition) {
		this.orderCondition = orderCondition;
	}

	public Collection<?> getData() {
		return data;
	}

	public void setData(Collection<?> data) {
		this.data = data;
	}

	@Override
	public String toJSONString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"total\":").append(total == null ? 0 : total.intValue());
		sb.append(",\"page\":").append(page);
		sb.append(",\"pageSize\":").append(pageSize);
		sb.append(",\"data\":");
		if (data == null) {
			sb.append("[]");
		} else {
			write(sb, data);
		}
		sb.append("}");
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object value) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof JSONString) {
			String json = ((JSONString) value).toJSONString();
			sb.append(json == null ? "null" : json);
		} else if (value instanceof JSONObject || value instanceof JSONArray) {
			sb.append(value.toString());
		} else if (value instanceof String || value instanceof Number || value instanceof Boolean
				|| value instanceof Character || value instanceof Enum) {
			sb.append(JSONObject.valueToString(value instanceof Character || value instanceof Enum ? value.toString() : value));
		} else if (value instanceof Map) {
			sb.append("{");
			Iterator<?> it = ((Map<?, ?>) value).entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) it.next();
				sb.append(JSONObject.quote(String.valueOf(entry.getKey()))).append(":");
				write(sb, entry.getValue());
				if (it.hasNext()) {
					sb.append(",");
				}
			}
			sb.append("}");
		} else if (value instanceof Collection) {
			sb.append("[");
			Iterator<?> it = ((Collection<?>) value).iterator();
			while (it.hasNext()) {
				write(sb, it.next());
				if (it.hasNext()) {
					sb.append(",");
				}
			}
			sb.append("]");
		} else if (value.getClass().isArray()) {
			sb.append("[");
			int length = Array.getLength(value);
			for (int i = 0; i < length; i++) {
				if (i > 0) {
					sb.append(",");
				}
				write(sb, Array.get(value, i));
			}
			sb.append("]");
		} else {
			sb.append(new AliJSONUtil().toJson(value));
		}
	}
}
