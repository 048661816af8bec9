/*
 * Stand-in for the maker's platform class bap.core.jdbc.JDBCConnector (not part of this
 * repository): a plain JDBC connection to the application's database.
 */
package bap.core.jdbc;

import bap.util.properties.PropertiesUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * JDBC连接
 */
public class JDBCConnector {

	private static final String CONTEXT_FILE = "contextVariables.properties";

	/**
	 * 按 contextVariables.properties 中的 driverClass、jdbcUrl、db.user、db.password 新建连接，由调用方关闭
	 */
	public static Connection getContextConn() {
		String driver = PropertiesUtil.getValue(CONTEXT_FILE, "driverClass");
		String url = PropertiesUtil.getValue(CONTEXT_FILE, "jdbcUrl");
		String user = PropertiesUtil.getValue(CONTEXT_FILE, "db.user");
		String password = PropertiesUtil.getValue(CONTEXT_FILE, "db.password");
		try {
			if (driver != null) {
				Class.forName(driver);
			}
			return DriverManager.getConnection(url, user, password);
		} catch (ClassNotFoundException | SQLException e) {
			throw new IllegalStateException("无法连接数据库: " + url, e);
		}
	}
}
