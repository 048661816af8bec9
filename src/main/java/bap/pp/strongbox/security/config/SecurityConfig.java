/*
 * Sets up Spring Security for staff logins: one shared session registry, a custom login filter for
 * POST /system/login, and a composite session strategy, all wired into the HttpSecurity chain. URL
 * access is decided by SpEL calls into WebSecurityPermissionEvaluator. A list of no-filter URLs
 * goes to noFilterMatch, and every other path goes to protectResource. Calls between @Bean methods
 * in a @Configuration class return the same singleton, so the login filter, session filter and
 * strategies all share one registry. ConfigItem values (OnlyLogin, FrameOptions) are read once,
 * when these beans and the chain are built.
 */
package bap.pp.strongbox.security.config;

import bap.pp.core.config.item.domain.ConfigItem;
import bap.pp.strongbox.security.service.PasswordEncoderImpl;
import bap.pp.strongbox.security.service.StaffUserDetailsService;
import bap.pp.strongbox.security.service.WebSecurityPermissionEvaluator;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.builders.WebSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.authentication.session.CompositeSessionAuthenticationStrategy;
import org.springframework.security.web.authentication.session.ConcurrentSessionControlAuthenticationStrategy;
import org.springframework.security.web.authentication.session.RegisterSessionAuthenticationStrategy;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;
import org.springframework.security.web.authentication.session.SessionFixationProtectionStrategy;
import org.springframework.security.web.session.ConcurrentSessionFilter;
import org.springframework.security.web.session.SimpleRedirectSessionInformationExpiredStrategy;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

@EnableWebSecurity
@Configuration
// 读取 ConfigItem（会话数、无需过滤url、iframe）前先由 ConfigItemService 加载库中的配置项
@DependsOn("configItemService")
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class SecurityConfig extends WebSecurityConfigurerAdapter {

    /**
     * CSRF 只拦截带会话、来自他站页面（Origin 不是本站）的修改请求；本站页面、curl、OAuth2 客户端不受影响
     */
    public static final RequestMatcher CROSS_SITE_CHANGE = request -> !request.getMethod().matches("GET|HEAD|TRACE|OPTIONS")
        && request.getSession(false) != null && request.getHeader("Origin") != null
        && !request.getHeader("Origin").endsWith("//" + request.getHeader("Host"));

    /**
     * Used only in configure(AuthenticationManagerBuilder) to load accounts for the manager that
     * authenticationManagerBean exposes.
     */
    @Autowired
    private StaffUserDetailsService userDetailsService;

    /**
     * This field reads the evaluator's URL arrays and calls createNoFilterConfig. The access
     * expressions reach the bean named webSecurityPermissionEvaluator through SpEL instead.
     */
    @Autowired
    private WebSecurityPermissionEvaluator webSecurityPermissionEvaluator;

    /**
     * 自定义 session注册表
     */
    @Bean(name = "customSessionRegistryImpl")
    public SessionRegistry sessionRegistry() {
        // Several other beans call this method. Spring's proxy hands each of them this one
        // instance, so registration, concurrency limits and expiry checks all see the same
        // sessions.
        return new StaffSessionRegistry();
    }

    /**
     * 自定义 认证管理bean
     */
    @Override
    @Bean(name = "customAuthenticationManagerBean")
    public AuthenticationManager authenticationManagerBean() throws Exception {
        // Exposes the manager built from configure(AuthenticationManagerBuilder) as a bean so the
        // custom login filter can authenticate with it.
        return super.authenticationManagerBean();
    }

    /**
     * 自定义 用于系统账户 用户名密码认证
     */
    @Bean(name = "customUsernamePasswordAuthenticationFilter")
    public CustomUsernamePasswordFilter usernamePasswordAuthenticationFilter() throws Exception {
        // A successful login here runs the composite session strategy, so the session limit,
        // session-id change and registry update happen on this filter's logins.
        CustomUsernamePasswordFilter usernamePasswordAuthenticationFilter = new CustomUsernamePasswordFilter();
        // 认证管理器
        usernamePasswordAuthenticationFilter.setAuthenticationManager(authenticationManagerBean());
        //错误处理器
        usernamePasswordAuthenticationFilter.setAuthenticationFailureHandler(new LoginFailHandel());
        //成功处理器
        usernamePasswordAuthenticationFilter.setAuthenticationSuccessHandler(new LoginSuccessHandler());
        // 登录的url
        usernamePasswordAuthenticationFilter.setRequiresAuthenticationRequestMatcher(new AntPathRequestMatcher("/system/login", "POST"));
        // session策略
        usernamePasswordAuthenticationFilter.setSessionAuthenticationStrategy(compositeSessionAuthenticationStrategy());

        // configure(HttpSecurity) places this filter before the standard
        // UsernamePasswordAuthenticationFilter, so it handles POST /system/login first.
        return usernamePasswordAuthenticationFilter;
    }

    /**
     * 会话过滤器
     */
    @Bean(name = "customConcurrentSessionFilter")
    public ConcurrentSessionFilter concurrentSessionFilter() {
        // A session that the shared registry has marked expired, for example one pushed out by a
        // newer login, is redirected to /system/err?err=1002 on its next request.
        return new ConcurrentSessionFilter(sessionRegistry(), new SimpleRedirectSessionInformationExpiredStrategy("/system/err?err=1002"));
    }

    /**
     * 会话登录策略
     */
    @Bean(name = "customCompositeSessionAuthenticationStrategy")
    public CompositeSessionAuthenticationStrategy compositeSessionAuthenticationStrategy() {
        // Strategies run in list order, and that order matters: limit first, then change the
        // session id, then register.
        List<SessionAuthenticationStrategy> list = new ArrayList<SessionAuthenticationStrategy>();

        // Counts a principal's sessions in the same registry that
        // RegisterSessionAuthenticationStrategy fills.
        ConcurrentSessionControlAuthenticationStrategy concurrentSessionControlAuthenticationStrategy =
            new ConcurrentSessionControlAuthenticationStrategy(sessionRegistry());
        //只允许一个用户登录,如果同一个账户两次登录,那么第一个账户将被踢下线,跳转到登录页面
        //如果配置 允许多用户多地点登录，则最大会话设置为 999
        if (Boolean.parseBoolean(ConfigItem.OnlyLogin.getVal())) {
            // Example: OnlyLogin "true" (any case) gives 1, so a second login expires the first
            // session. Boolean.parseBoolean yields false for null or any other text, and those
            // cases fall through to 999.
            concurrentSessionControlAuthenticationStrategy.setMaximumSessions(1);
        } else {
            concurrentSessionControlAuthenticationStrategy.setMaximumSessions(999);
        }
        // 超出最大会话数时不抛异常，而是使最早的会话失效
        concurrentSessionControlAuthenticationStrategy.setExceptionIfMaximumExceeded(false);
        // Runs first so older sessions are expired before the new login is counted.
        list.add(concurrentSessionControlAuthenticationStrategy);
        // Gives the session a new id after authentication; by default the old session's attributes
        // are carried over.
        list.add(new SessionFixationProtectionStrategy());
        // Registers last, so the registry records the id left after the fixation step rather than
        // the id that step discarded.
        list.add(new RegisterSessionAuthenticationStrategy(sessionRegistry()));
        return new CompositeSessionAuthenticationStrategy(list);
    }

    /**
     * 自定义HTTP安全配置
     *
     * @param http HttpSecurity 对象
     * @throws Exception 异常
     */
    @Override
    protected void configure(HttpSecurity http) throws Exception {
        // Called before the matchers below read the evaluator's URL arrays and noFilterFile().
        // Matchers are tried in order and the first match decides. A CSRF example: a POST with a
        // live session whose Origin does not end in "//" plus the Host header needs a token. A
        // request with no Origin or no existing session is never checked.
        webSecurityPermissionEvaluator.createNoFilterConfig();
        http
            // 增加 自定义的用户名密码登录
            .addFilterBefore(usernamePasswordAuthenticationFilter(), UsernamePasswordAuthenticationFilter.class)
            // 增加 自定义的 会话过滤 处理无效session的定向
            .addFilterBefore(concurrentSessionFilter(), ConcurrentSessionFilter.class)
            // 开启表单登录
            .formLogin()
            .loginPage("/system/login")
            .successHandler(new LoginSuccessHandler())
            .failureHandler(new LoginFailHandel())
            .permitAll()
            .and()
            // 登出，成功后跳转登录页
            .logout()
            .logoutSuccessUrl("/system/login")
            // 开启 CSRF 后仍允许 GET 登出
            .logoutRequestMatcher(new AntPathRequestMatcher("/logout"))
            .and()
            .authorizeRequests()
            .antMatchers(webSecurityPermissionEvaluator.antMatchNoFilterUrl)
            .access("@webSecurityPermissionEvaluator.noFilterMatch(authentication,request)")
            .antMatchers(HttpMethod.GET, webSecurityPermissionEvaluator.getNoFilterUrl)
            .access("@webSecurityPermissionEvaluator.noFilterMatch(authentication,request)")
            .antMatchers(HttpMethod.POST, webSecurityPermissionEvaluator.postNoFilterUrl)
            .access("@webSecurityPermissionEvaluator.noFilterMatch(authentication,request)")
            .antMatchers(HttpMethod.PUT, webSecurityPermissionEvaluator.putNoFilterUrl)
            .access("@webSecurityPermissionEvaluator.noFilterMatch(authentication,request)")
            .antMatchers(HttpMethod.DELETE, webSecurityPermissionEvaluator.deleteNoFilterUrl)
            .access("@webSecurityPermissionEvaluator.noFilterMatch(authentication,request)")
            .regexMatchers(webSecurityPermissionEvaluator.noFilterFile())
            .access("@webSecurityPermissionEvaluator.noFilterMatch(authentication,request)")
            .antMatchers("/**")
            .access("@webSecurityPermissionEvaluator.protectResource(authentication,request)")
            .anyRequest().authenticated()
            .and()
            // CSRF 只查他站页面带会话的修改请求
            .csrf()
            .requireCsrfProtectionMatcher(CROSS_SITE_CHANGE)
            .and()

            .exceptionHandling()
            .accessDeniedPage("/system/err?err=1011");

        // 1: 只允许被同源 iframe 加载，防止点击劫持；2: 不限制 iframe 加载
        // 两种情况下都关闭 X-Content-Type-Options 头
        if (ConfigItem.FrameOptions.getVal().equals("1")) {
            // "1": frames are allowed only from the same origin, and the nosniff header is
            // dropped. A value other than "1" or "2" keeps Spring's default headers.
            http.headers().contentTypeOptions().disable().frameOptions().sameOrigin();
        } else if (ConfigItem.FrameOptions.getVal().equals("2")) {
            // "2": X-Frame-Options is removed entirely, so any site may frame these pages.
            http.headers().contentTypeOptions().disable().frameOptions().disable();
        }
    }

    @Override
    protected void configure(AuthenticationManagerBuilder auth) throws Exception {
        // Passwords are checked with a fresh PasswordEncoderImpl, and accounts are loaded through
        // StaffUserDetailsService.
        auth.userDetailsService(userDetailsService).passwordEncoder(new PasswordEncoderImpl());
    }

    @Override
    public void configure(WebSecurity web) throws Exception {
        // Adds no ignoring rules, so every request still passes through the full filter chain
        // configured above.
        super.configure(web);
    }
}
