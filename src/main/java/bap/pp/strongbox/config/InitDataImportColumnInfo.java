/*
 * Seeds the import metadata when the servlet is initialized. It stores one TableInfo for each of
 * three system tables, then one ColumnInfo plus one DataRule for each column that JDBC metadata
 * reports. saveColumnInfo drives the work: it may first call deleteInitInfo, then seeds only if no
 * TableInfo rows exist. saveInitInfo walks the tables, filters columns through the removeColumn
 * list, and passes each kept column to saveInfo. After that, saveAdditionalColumn adds extra
 * columns taken from additionalColumn. Starting positions for the rules come from the per-table
 * maps in initDataRule.
 */
package bap.pp.strongbox.config;

import bap.core.config.util.spring.SpringContextHolder;
import bap.core.config.util.web.ServletContextHolder;
import bap.core.dao.BaseDao;
import bap.core.jdbc.JDBCConnector;
import bap.core.logger.LoggerBox;
import bap.pp.dict.domain.ColumnInfo;
import bap.pp.dict.domain.DataRule;
import bap.pp.dict.domain.TableInfo;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;

import org.hibernate.cfg.AnnotationConfiguration;
import org.springframework.transaction.annotation.Transactional;

@WebServlet(
        name = "AnnotationServletValue", value = {"/initDataImportColumnInfo"})
public class InitDataImportColumnInfo extends HttpServlet {

    @Override
    public void init(ServletConfig config) throws ServletException {
        // Seeding runs once, when the container initializes this servlet, before any request
        // reaches its path.
        this.saveColumnInfo();
    }

    // 用来保存初始化的tableinfo columninfo 以及datarule信息到数据库
    @Transactional
    public void saveColumnInfo(){

        // 需要设置数据导入规则的表数组
        String tableInfos[] = {"SYS_DEPARTMENT(部门表)", "SYS_STAFF(用户表)", "SYS_ROLE(用户组表)"};
        // BaseDao is looked up by type from the Spring context rather than injected.
        BaseDao baseDao = SpringContextHolder.getBean(BaseDao.class);
        // resetInitInfo默认设为false
        boolean resetInitInfo = false;
        ServletContext context = ServletContextHolder.getServletContext();
        // The attribute may be any object: it is converted with toString, trimmed and parsed, so
        // only "true" (any case) turns the reset on, and a missing attribute keeps it false.
        Object resetAttr = context.getAttribute("isResetInitInfo");
        if (resetAttr != null){
            resetInitInfo = Boolean.parseBoolean(resetAttr.toString().trim());
        }
        if (resetInitInfo) {
            this.deleteInitInfo(baseDao);
        }
        Connection connection = JDBCConnector.getContextConn();

        // Seeding happens only when no TableInfo rows are counted, that is, on a first start or
        // after a reset, so existing rows are otherwise left alone.
        int size = baseDao.getCountByHql("select count(*) from TableInfo");

        if (size == 0) {
            try {
                // 获取默认schema
                String schema = this.getSchema(context);
                // false keeps the removeColumn filter active and true also saves the additional
                // columns.
                this.saveInitInfo(tableInfos, connection, baseDao, schema, false, true);
            } catch (Exception e) {
                LoggerBox.EXCEPTION_LOGGER.record("数据规则初始化出错。", e);
                // The failure is logged and deleteInitInfo is called, so a later start that finds
                // zero TableInfo rows seeds again.
                this.deleteInitInfo(baseDao);
            }
        }

    }

    // Splits "SYS_STAFF(用户表)" into {"SYS_STAFF", "用户表"}; the description drops the last character,
    // assuming the entry ends with ")", and the method returns null when there is no "(".
    public String[] getTableInfo(String tableInfo){
        String strArray[] = new String[2];
        if (tableInfo != null && tableInfo.contains("(")){
            String tableName = tableInfo.substring(0,tableInfo.indexOf("("));
            String tableDes = tableInfo.substring(tableInfo.indexOf("(")+1,tableInfo.length()-1);
            strArray[0] = tableName;
            strArray[1] = tableDes;
            return strArray;
        }
        return null;
    }
    public void saveInfo(String description, ColumnInfo columnInfo, String columnName, TableInfo tableInfo, BaseDao baseDao,
                         Map<String, String> dataRuleMap, String markColumn) throws SQLException {
        columnInfo.setName(columnName.toUpperCase());
        columnInfo.setDescription(description);
        columnInfo.setIsMarged(false);
        // The match ignores case, and saveInitInfo always passes "NAME", so a NAME column is the
        // one marked.
        if (columnName.equalsIgnoreCase(markColumn)) {
            columnInfo.setMarkColumn(true);
        } else {
            columnInfo.setMarkColumn(false);
        }
        columnInfo.setTableInfoId(tableInfo.getId());
        baseDao.save(columnInfo);

        DataRule dataRule = new DataRule();
        // The rule stores the column's id, which is read only after the column has been saved
        // above.
        dataRule.setColumnInfoId(columnInfo.getId());
        dataRule.setIntervalValue(1);
        dataRule.setIsValid(true);
        // 没有导入规则的表，起始位置为空
        dataRule.setStartingPort(dataRuleMap != null ? dataRuleMap.get(columnName.toUpperCase()) : null);
        baseDao.save(dataRule);
    }
    // Builds a map from table name to a map of upper-cased column name to starting position; for
    // example, SYS_STAFF's LOGINNAME maps to "B2", and PASSWORD maps to an empty string rather
    // than null.
    public Map<String, Map<String, String>> initDataRule(){
        Map<String, Map<String, String>> map = new HashMap<>();

        Map<String, String> deptMap = new HashMap<>();
        deptMap.put("NAME","A2");
        deptMap.put("TYPE","B2");
        deptMap.put("JCH","C2");
        deptMap.put("DESCRIPTION","D2");
        deptMap.put("NAMES","E2");
        deptMap.put("PARENTNAME","F2");
        map.put("SYS_DEPARTMENT",deptMap);

        Map<String, String> staffMap = new HashMap<>();
        staffMap.put("STAFFNAME","A2");
        staffMap.put("LOGINNAME","B2");
        staffMap.put("PASSWORD","");
        staffMap.put("SEXCODE","C2");
        staffMap.put("DUTYID","D2");
        staffMap.put("NAME","E2");
        staffMap.put("STAFFJCH","F2");
        staffMap.put("PHONE","G2");
        staffMap.put("MOBILE","H2");
        staffMap.put("EMAIL","I2");
        staffMap.put("PARENTDEPTNAMES","J2");
        map.put("SYS_STAFF",staffMap);

        return map;
    }

    public String removeColumn(){
        // Entries are joined with no separator, because callers only test whether "TABLE_COLUMN"
        // occurs as a substring of the result.
        StringBuffer sb = new StringBuffer();
        sb.append("SYS_DEPARTMENT_DEPARTMENTID");sb.append("SYS_DEPARTMENT_PARENTID");
        sb.append("SYS_DEPARTMENT_PARENTDEPTIDS");sb.append("SYS_DEPARTMENT_LEVELNUM");
        sb.append("SYS_DEPARTMENT_ORDERID");sb.append("SYS_DEPARTMENT_DELETED");
        sb.append("SYS_DEPARTMENT_UPDATETIME");sb.append("SYS_DEPARTMENT_INSERTTIME");
        sb.append("SYS_DEPARTMENT_PARENTDEPARTMENT");


        sb.append("SYS_STAFF_STAFFID");sb.append("SYS_STAFF_ISMODIFYPASSWORD");
        sb.append("SYS_STAFF_DEPARTMENTID");sb.append("SYS_STAFF_ORDERID");
        sb.append("SYS_STAFF_DELETED");sb.append("SYS_STAFF_UPDATETIME");
        sb.append("SYS_STAFF_INSERTTIME");

        sb.append("SYS_ROLE_ORDERID");sb.append("SYS_ROLE_DELETED");
        sb.append("SYS_ROLE_UPDATETIME");sb.append("SYS_ROLE_INSERTTIME");sb.append("SYS_ROLE_ROLEID");

        return sb.toString();
    }
    public String getSchema(ServletContext context){
        // Assumes the context attribute holds an AnnotationConfiguration; a non-blank schema is
        // trimmed and upper-cased, while a blank one is returned unchanged.
        AnnotationConfiguration configuration = (AnnotationConfiguration) context.getAttribute("annotationConfigure");
        String schema = configuration.getProperty("hibernate.default_schema");
        if (schema != null) {
            if (schema.trim().length() > 0) {
                schema = schema.trim().toUpperCase();
            }
        } else {
            schema = null;
        }
        return schema;
    }
    public void deleteInitInfo(BaseDao baseDao){
        // The order is DataRule, then ColumnInfo, then TableInfo, the reverse of how saveInitInfo
        // creates them.
        baseDao.delete(DataRule.class);
        baseDao.delete(ColumnInfo.class);
        baseDao.delete(TableInfo.class);
    }
    // When isSaveAllColumn is true, every column reported by the metadata is saved and the
    // removeColumn filter is skipped.
    public void saveInitInfo(String[] tableInfos, Connection connection, BaseDao baseDao, String schema, Boolean isSaveAllColumn, Boolean isSaveAdditionalColumn){
        try {
            DatabaseMetaData metaData = connection.getMetaData();
            // 保存这些表的columnInfo信息到数据库
            for (String tableInfo : tableInfos) {
                TableInfo table = new TableInfo();
                String [] array = this.getTableInfo(tableInfo);
                String tableName = "";
                String tableDes = "";
                if (array != null){
                    tableName = array[0];
                    tableDes = array[1];
                }
                // The catalog is left null, the schema comes from getSchema, and the column
                // pattern is null, so every column of the table is listed.
                ResultSet columns = metaData.getColumns(null, schema, tableName, null);
                table.setName(tableName);
                table.setDescription(tableDes);
                baseDao.save(table);
                // This is null for SYS_ROLE, so its rules get null starting positions.
                Map<String, String> dataRuleMap = this.initDataRule().get(tableName);

                while (columns.next()){
                    ColumnInfo columnInfo = new ColumnInfo();
                    String columnName = columns.getString("COLUMN_NAME");
                    String description = columns.getString("REMARKS");
                    if (isSaveAllColumn) {
                        this.saveInfo(description, columnInfo, columnName, table, baseDao, dataRuleMap, "NAME");
                        continue;
                    }
                    // Builds a key such as "SYS_STAFF_ORDERID" and skips the column if that key
                    // appears in the removeColumn string.
                    if (!this.removeColumn().contains(tableName + "_" + columnName.toUpperCase())){
                        this.saveInfo(description, columnInfo, columnName, table, baseDao, dataRuleMap, "NAME");
                    }
                }
                columns.close();

                if (isSaveAdditionalColumn) {
                    this.saveAdditionalColumn(this.additionalColumn(), table, baseDao, dataRuleMap, "NAME");
                }
            }
        } catch (SQLException e) {
            // The SQLException is wrapped in an unchecked exception, so the catch in
            // saveColumnInfo logs it and calls deleteInitInfo.
            throw new IllegalStateException(e);
        }
    }
    // 附加字段,sql数据库保存信息时，保存这些额外的字段
    public Map<String, Map<String,String>> additionalColumn(){
        // Maps table name to extra column name and its description; the keys PARENTNAME and
        // PARENTDEPTNAMES also appear in initDataRule, so they get starting positions "F2" and
        // "J2".
        Map<String, Map<String, String>> map = new HashMap<>();
        Map<String, String> staffMap = new HashMap<>();
        Map<String, String> deptMap = new HashMap<>();
        staffMap.put("PARENTDEPTNAMES","父部门路径");deptMap.put("PARENTNAME","父部门" );
        map.put("SYS_STAFF",staffMap);
        map.put("SYS_DEPARTMENT",deptMap);
        return map;
    }
    public void saveAdditionalColumn(Map<String, Map<String,String>> map, TableInfo table, BaseDao baseDao, Map<String, String> dataRuleMap, String markColumn){
        // The lookup uses the name stored on the saved TableInfo, so SYS_ROLE finds no entry and
        // the method returns early.
        Map<String, String> columnMap = map.get(table.getName());
        // 该表没有附加字段
        if (columnMap == null) {
            return;
        }
        // One ColumnInfo instance is created here and passed to saveInfo for every extra column.
        ColumnInfo columnInfo = new ColumnInfo();
        Set<String> columnSet = columnMap.keySet();
        for (String columnName : columnSet){
            try {
                this.saveInfo(columnMap.get(columnName), columnInfo,columnName, table, baseDao, dataRuleMap, markColumn);
            } catch (SQLException e) {
                // A failure for one column is printed and the loop continues with the remaining
                // columns.
                e.printStackTrace();
            }
        }
    }
}
