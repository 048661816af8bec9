/*
 * Stand-in for the maker's platform class bap.core.ct.WhereStatementWrapper (not part of this
 * repository): a where clause with its positional parameters.
 */
package bap.core.ct;

/**
 * where子句及其参数
 */
public class WhereStatementWrapper {

	private final String statement;

	private final Object[] params;

	public WhereStatementWrapper(String statement, Object[] params) {
		this.statement = statement;
		this.params = params;
	}

	/**
	 * 以" where "开头的条件子句；没有任何条件时为空串
	 */
	public String getStatement() {
		return statement;
	}

	/**
	 * 与子句中 ? 依次对应的参数
	 */
	public Object[] getParams() {
		return params;
	}
}
