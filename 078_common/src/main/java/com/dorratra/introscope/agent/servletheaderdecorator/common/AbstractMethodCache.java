/*
 * Keeps method names and override class names in arrays sharing one index, and declares the
 * lookups subclasses use to resolve a Method on an object or class.
 */
package com.dorratra.introscope.agent.servletheaderdecorator.common;

import com.dorratra.introscope.agent.trace.InvocationData;

import java.lang.reflect.Method;

public abstract class AbstractMethodCache {
	
	/**
	 * Set by subclasses; until then toString and the getters throw NullPointerException.
	 */
	protected String[] m_methodNames = null;
	protected String[] m_overrideClassNames = null;

	String getMethodName(int methodIndex) {
		return m_methodNames[methodIndex];
	}

	String getOverrideClassName(int methodIndex) {
		return m_overrideClassNames[methodIndex];
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("[MethodCache [");
		// Each name is followed by a space, so the output ends with a space before the closing
		// brackets.
		for (int i = 0; i < m_methodNames.length; i++) {
			result.append(m_methodNames[i]);
			result.append(' ');
		}
		result.append("]]");
		
		return result.toString();
	}

	abstract Method getMethod(Object target, int invokeName, InvocationData invocationData, Class[] parameterTypes,
			String primaryClassName);

	abstract Method getMethodForClass(Class target, int invokeName, InvocationData invocationData,
			Class[] parameterTypes, String primaryClassName);

	abstract boolean isMethodPresent(Object target, int invokeName, Class[] parameterTypes, String primaryClassName);

}
