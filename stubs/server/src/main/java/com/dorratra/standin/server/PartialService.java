/*
 * The server's stand-in: a service of the server (not in this repo) of which the stand-in answers some methods.
 * It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.isengard.messageprimitives.service.IMessageService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * A proxy of a service interface that answers its methods by the methods of the same signature of an object given
 * for them; the others are not served (UnsupportedOperationException).
 */
final class PartialService {

	private PartialService() {
	}

	static <T extends IMessageService> IMessageService of(Class<T> serviceInterface, Object methods) {
		return (IMessageService) Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class<?>[] { serviceInterface },
				(proxy, method, args) -> invoke(proxy, methods, method, args));
	}

	static Object invoke(Object proxy, Object methods, Method method, Object[] args) throws Throwable {
		Method own;
		try {
			if (methods == null) {
				throw new NoSuchMethodException();
			}
			own = methods.getClass().getDeclaredMethod(method.getName(), method.getParameterTypes());
		} catch (NoSuchMethodException e) {
			if (method.getDeclaringClass() == Object.class) {
				return method.invoke(methods == null ? proxy : methods, args);
			}
			throw new UnsupportedOperationException("The server stand-in does not serve " + method);
		}
		try {
			own.setAccessible(true);
			return own.invoke(methods, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
