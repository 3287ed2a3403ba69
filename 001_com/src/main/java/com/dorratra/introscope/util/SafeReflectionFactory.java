/*
 * Reaches the JDK's internal ReflectionFactory through reflection to build Method objects. The
 * static initializer picks the class by Java version, maps its public methods by name and fetches
 * the shared instance, and newMethod forwards all its arguments to that instance.
 */
package com.dorratra.introscope.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class SafeReflectionFactory {

	private static boolean isJava9Plus;
	private static Class ReflectionFactory = null;
	private static Object ReflectionFactoryInstance = null;
	private static HashMap<String, Method> methodMap = new HashMap<String, Method>();

	static {
		String versionPart1 = System.getProperty("java.version").split("\\.")[0].trim();
		// For "1.8.0_x" the first part is "1", giving false, and for "11.0.2" it is "11", two
		// characters, giving true.
		isJava9Plus = versionPart1.length() > 1 || versionPart1.equals("9");

		try {
			ReflectionFactory = isJava9Plus ? Class.forName("jdk.internal.reflect.ReflectionFactory") : Class.forName("sun.reflect.ReflectionFactory");
		}
		catch(Throwable e) {}

		// if available, fetch an instance
		if (ReflectionFactory != null) {
			try {
				// make methods available
				for (Method m : ReflectionFactory.getMethods()) methodMap.put(m.getName(), m);

				ReflectionFactoryInstance = methodMap.get("getReflectionFactory").invoke(null);
			}
			catch(Throwable e) {}
		}
	}


	public static Method newMethod(
		Class<?> declaringClass,
		String name,
		Class<?>[] parameterTypes,
		Class<?> returnType,
		Class<?>[] checkedExceptions,
		int modifiers,
		int slot,
		String signature,
		byte[] annotations,
		byte[] parameterAnnotations,
		byte[] annotationDefault
	) throws NullPointerException, InvocationTargetException, IllegalAccessException {
		
		// If loading failed, the lookup yields null, and calling invoke on it throws the declared
		// NullPointerException.
		return (Method)methodMap.get("newMethod").invoke(
			ReflectionFactoryInstance,
			declaringClass,
			name,
			parameterTypes,
			returnType,
			checkedExceptions,
			modifiers,
			slot,
			signature,
			annotations,
			parameterAnnotations,
			annotationDefault
		);
	}
}
