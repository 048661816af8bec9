/*
 * Stand-in for the maker's platform class bap.core.config.util.spring.SpringContextHolder (not
 * part of this repository): static access to the root Spring context.
 */
package bap.core.config.util.spring;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 以静态方法取得Spring容器中的bean
 * <br/>
 * 同时是 BeanFactoryPostProcessor（空实现），因此先于所有普通bean创建，
 * 其他bean在字段初始化时即可调用 getBean。
 */
public class SpringContextHolder implements ApplicationContextAware, BeanFactoryPostProcessor {

	private static ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext context) throws BeansException {
		applicationContext = context;
	}

	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
	}

	public static ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	@SuppressWarnings("unchecked")
	public static <T> T getBean(String name) {
		return (T) context().getBean(name);
	}

	public static <T> T getBean(Class<T> requiredType) {
		return context().getBean(requiredType);
	}

	private static ApplicationContext context() {
		if (applicationContext == null) {
			throw new IllegalStateException("SpringContextHolder: applicationContext未注入");
		}
		return applicationContext;
	}
}
