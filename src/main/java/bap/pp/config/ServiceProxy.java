/*
 * InvocationHandler that runs each call to a proxied interface method on the proxy service first.
 * Only when that returns null does it repeat the call, with the same arguments, on the real
 * service.
 */
package bap.pp.config;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 服务代理：接口方法先交给代理服务（如StaffProxyService）处理，
 * 代理服务返回null时再交给服务本身（如StaffService）处理
 */
public class ServiceProxy implements InvocationHandler {

	private Object proxyService;

	private Object service;

	public ServiceProxy(Object proxyService, Object service) {
		this.proxyService = proxyService;
		this.service = service;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		try {
			// Method.invoke needs both objects to implement the method's declaring interface;
			// otherwise it throws IllegalArgumentException.
			Object result = method.invoke(proxyService, args);
			if (result == null) {
				result = method.invoke(service, args);
			}
			return result;
		} catch (InvocationTargetException e) {
			// Unwraps reflection's wrapper, so callers see the exception the target method itself
			// threw.
			throw e.getTargetException();
		}
	}
}
