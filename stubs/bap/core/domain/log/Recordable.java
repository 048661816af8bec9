/*
 * Stand-in for the maker's platform interface bap.core.domain.log.Recordable (not part of this
 * repository): entities whose changes the operation log can describe (Staff, Department).
 */
package bap.core.domain.log;

/**
 * 可记录操作日志的实体
 */
public interface Recordable {

	/**
	 * 是否记录详细内容
	 */
	boolean isDetailRecord();

	/**
	 * 日志中使用的本实体描述
	 */
	String toLocalString();
}
