/*
 * Helpers that assemble SQL or HQL text with ? placeholders. convertSql hands the page's search
 * condition, a fixed clause and its parameters to CTProcesser, and repackages the resulting
 * statement and parameter array as a two-element list. getSqlStr and transOrSQL repeat a
 * placeholder or a column comparison a given number of times, and give an empty string for a size
 * of 0.
 */
package bap.pp.util;

import bap.core.ct.CTProcesser;
import bap.core.ct.WhereStatementWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * sql/hql拼接工具
 */
public class CommonUtil {

	/**
	 * 将页面查询条件与固定条件合并成where子句
	 * @param searchCondition 页面查询条件（CTProcesser格式）
	 * @param where 固定条件，参数以?占位
	 * @param params 固定条件的参数
	 * @return [0] 以" where "开头的条件子句，[1] 参数数组Object[]
	 */
	public static List<Object> convertSql(String searchCondition, String where, List<?> params) {
		// params must not be null, since it is turned into an array here, and its elements must
		// follow the order of the ? marks in where.
		WhereStatementWrapper wrapper = CTProcesser.parseWhere2Wrapper(searchCondition, where, params.toArray());
		List<Object> result = new ArrayList<Object>();
		result.add(wrapper.getStatement());
		result.add(wrapper.getParams());
		return result;
	}

	/**
	 * 生成in子句的参数占位符，如3生成"?,?,?"
	 */
	public static String getSqlStr(int size) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < size; i++) {
			sb.append(i == 0 ? "?" : ",?");
		}
		return sb.toString();
	}

	/**
	 * 生成or条件，如("id",2)生成"id=? or id=?"
	 */
	public static String transOrSQL(String column, int size) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < size; i++) {
			sb.append(i == 0 ? "" : " or ").append(column).append("=?");
		}
		return sb.toString();
	}
}
