/*
 * Builds the database schema and seeds a local resource-server record at startup, but only when
 * the Staff and Resource tables are both empty. Spring calls setServletContext, which stores a
 * dialect-only AnnotationConfiguration and a false reset flag as servlet context attributes. After
 * construction, init runs importData. That method builds a separate Hibernate Configuration from
 * contextVariables.properties, registers every scanned @Entity class, runs a schema export and
 * then saves a ResourceServer if none exists.
 */
package bap.pp.config;

import bap.core.service.BaseService;
import bap.pp.strongbox.client.domain.ResourceServer;
import bap.pp.strongbox.security.oauth2.config.ResourceServerConfig;
import bap.pp.util.ReflectUtil;
import bap.util.properties.PropertiesUtil;

import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.persistence.Entity;
import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.cfg.Configuration;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.springframework.stereotype.Service;
import org.springframework.web.context.ServletContextAware;

/**
 * 系统平台数据初始化
 */
@Service
public class InitData extends BaseService implements ServletContextAware {
	@PostConstruct
	public void init() {
		importData();
	}

	/**
	 * 数据导入规则初始化（/initDataImportColumnInfo）读取的上下文属性：
	 * annotationConfigure 取默认schema（hibernate.default_schema），isResetInitInfo 为true时先清除已有规则
	 */
	@Override
	public void setServletContext(ServletContext servletContext) {
		AnnotationConfiguration configuration = new AnnotationConfiguration();
		configuration.setProperty("hibernate.dialect", PropertiesUtil.getValue(
				"contextVariables.properties", "hibernate.dialect"));
		// Only the dialect is set on this configuration; it is shared through the servlet context
		// rather than kept in a field.
		servletContext.setAttribute("annotationConfigure", configuration);
		servletContext.setAttribute("isResetInitInfo", false);
	}

	public void importData() {
		// Without a session factory no HQL can run, so the import is skipped with no log entry.
		if (baseDao.getSessionFactory() != null) {
			Log log = LogFactory.getLog(InitData.class);
			int count = baseDao.getCountByHql("select count(*) from Staff");
			int resourceCount = baseDao
					.getCountByHql("select count(*) from Resource");
			// Seeding happens only when both counts are zero; a single row in either table leaves
			// everything untouched.
			if (count == 0&&resourceCount==0) {
				log.info("正在初始化系统数据.......");
				// This configuration has its own connection settings and does not use baseDao's
				// session factory; a pool size of one suffices because it serves only the schema
				// export.
				Configuration cfg = new Configuration();
				cfg.setProperty("hibernate.dialect", PropertiesUtil.getValue(
						"contextVariables.properties", "hibernate.dialect"));
				cfg.setProperty("hibernate.connection.driver_class",
						PropertiesUtil.getValue("contextVariables.properties",
								"driverClass"));
				cfg.setProperty("hibernate.connection.url",
						PropertiesUtil.getValue("contextVariables.properties",
								"jdbcUrl"));
				cfg.setProperty("hibernate.connection.username",
						PropertiesUtil.getValue("contextVariables.properties",
								"db.user"));
				cfg.setProperty("hibernate.connection.password",
						PropertiesUtil.getValue("contextVariables.properties",
								"db.password"));
				cfg.setProperty("hibernate.connection.pool_size", "1");
				// The packages "bap" and "com.dvp" are scanned for classes carrying @Entity.
				Set<Class<?>> entityclazzes = ReflectUtil.getClasses(new String[]{"bap","com.dvp"},true,Entity.class);
				for (Class<?> clazz : entityclazzes) {
					cfg.addAnnotatedClass(clazz);
				}
				SchemaExport export = new SchemaExport(cfg);
				export.setHaltOnError(true);
				// With create(false, true), no script is printed and the DDL runs against the
				// database. Because haltOnError is set, a failing statement throws instead of only
				// being logged.
				export.create(false, true);
				List<ResourceServer> resourceServers = baseDao.findByHql("from ResourceServer");
				// The local entry, keyed by ResourceServerConfig.RESOURCE_ID, is added only when
				// no ResourceServer rows exist.
				if(resourceServers==null||resourceServers.size()==0){
					String resourceKey = ResourceServerConfig.RESOURCE_ID;
					ResourceServer resourceServer = new ResourceServer();
					resourceServer.setName("本地资源");
					resourceServer.setResourceKey(resourceKey);
					baseDao.save(resourceServer);
				}
				log.info("初始化系统数据完成");
			}
		}
	}
}
