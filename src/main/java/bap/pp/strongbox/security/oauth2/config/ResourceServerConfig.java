package bap.pp.strongbox.security.oauth2.config;

import bap.core.jdbc.JDBCConnector;
import bap.core.logger.LoggerBox;
import bap.pp.strongbox.security.config.SecurityConfig;
import bap.pp.strongbox.security.oauth2.OAuth2Filters.OAuth2AuthenticationProcessingCustomFilter;
import bap.pp.strongbox.security.oauth2.service.OAuth2ExpressionHandler;
import bap.pp.strongbox.security.service.WebSecurityPermissionEvaluator;
import bap.util.StringUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.ExpressionUrlAuthorizationConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableResourceServer;
import org.springframework.security.oauth2.config.annotation.web.configuration.ResourceServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configurers.ResourceServerSecurityConfigurer;
import org.springframework.security.web.authentication.AnonymousAuthenticationFilter;

/**
 * 资源服务器配置
 *
 */
@Configuration
@EnableResourceServer
public class ResourceServerConfig extends ResourceServerConfigurerAdapter{

    /**
     * 资源id，从 sys_oauth_resource 表读取，读不到时随机生成
     */
    public static final String RESOURCE_ID =resolveResourceId();

    /**
     * 资源服务安全设置
     */
    @Override
    public void configure(ResourceServerSecurityConfigurer resources) {
        // stateless(false) keeps an authentication already in the security context, such as one
        // from the HTTP session, when a request carries no token.
        resources.resourceId(RESOURCE_ID)
                .stateless(false);
        //自定义OAuth2 表达式handler
        resources.expressionHandler(new OAuth2ExpressionHandler());
    }

    @Autowired
    private WebSecurityPermissionEvaluator permissionEvaluator;

    /**
     * 自定义的 OAuth2 认证处理过滤器
     */
    @Bean(name = "OAuth2AuthenticationProcessingCustomFilter")
    public OAuth2AuthenticationProcessingCustomFilter createCustomFilter(){
        // configure(http) calls this method directly, and Spring's @Configuration proxying then
        // hands back the single bean instance rather than building a second filter.
        return new OAuth2AuthenticationProcessingCustomFilter();
    }

    @Override
    public void configure(HttpSecurity http) throws Exception {
        // This is invoked before the chain below reads the static no-filter URL lists of
        // WebSecurityPermissionEvaluator.
        permissionEvaluator.createNoFilterConfig();
        http.addFilterAfter(createCustomFilter(),AnonymousAuthenticationFilter.class)
                .sessionManagement().sessionCreationPolicy(SessionCreationPolicy.IF_REQUIRED).and()
                .csrf().requireCsrfProtectionMatcher(SecurityConfig.CROSS_SITE_CHANGE).and()
                .requestMatchers().antMatchers("/rest/**").and()
                .authorizeRequests()
                .antMatchers(WebSecurityPermissionEvaluator.antMatchNoFilterUrl).access("#custom.noFilterMatch(authentication,request)")
                .antMatchers(HttpMethod.POST, WebSecurityPermissionEvaluator.postNoFilterUrl).access("#custom.noFilterMatch(authentication,request)")
                .antMatchers(HttpMethod.GET, WebSecurityPermissionEvaluator.getNoFilterUrl).access("#custom.noFilterMatch(authentication,request)")
                .antMatchers(HttpMethod.PUT, WebSecurityPermissionEvaluator.putNoFilterUrl).access("#custom.noFilterMatch(authentication,request)")
                .antMatchers(HttpMethod.DELETE, WebSecurityPermissionEvaluator.deleteNoFilterUrl).access("#custom.noFilterMatch(authentication,request)")
                .antMatchers("/rest/**").access("#custom.isPass(authentication,request)");

    }

    /**
     * 初始化资源名称
     * 首次启动项目前，表不存在，查不出来，需要try/catch捕获异常
     */
    private static String resolveResourceId(){
        // This runs in the static initializer, so the database is queried when the class loads,
        // before Spring calls either configure method.
        Statement statement=null;
        ResultSet resultSet=null;
        String sql="select resourceKey from sys_oauth_resource";
        String resourceKey="";
        Connection connection=null;
        try {
            connection = JDBCConnector.getContextConn();
            statement = connection.createStatement();
            resultSet = statement.executeQuery(sql);
            // Every row overwrites resourceKey, so with several rows the last one read becomes the
            // id.
            while (resultSet.next()) {
                resourceKey = resultSet.getString(1);
            }
        }catch (SQLException e){
            // The SQLException is logged and swallowed so that class loading still succeeds when
            // the table is missing, and resourceKey stays empty.
            LoggerBox.EXCEPTION_LOGGER.record("首次部署项目，初始化服务资源名称，检查到资源表未建表",e);
        }finally {
            // Resources are closed in reverse order of opening. A failed close is only logged, so
            // the id resolved above is still returned.
            try{
                if(resultSet!=null) resultSet.close();
                if(statement!=null) statement.close();
                if(connection!=null) connection.close();
            }catch (Exception e){
                LoggerBox.EXCEPTION_LOGGER.record("下次重启项目后，资源配置完成",e);
            }
        }


        // An empty table, a missing table or an empty key all lead here, so each restart then gets
        // a different random id.
        if(StringUtil.isEmpty(resourceKey)){
            resourceKey= UUID.randomUUID().toString();
        }
        return resourceKey;
    }
}
