/*
 * Holder that pairs a class name and a method name with the stack trace captured for them. The
 * array is stored and returned as is, so changes made by either side are visible to the other.
 */
package com.ca.apm.parent.instrumentation.helper;

public class JMSStackTraceWrappper {

	private final String className;
	private final String methodName;
	private final StackTraceElement[] stackTrace;

	public JMSStackTraceWrappper(String classNameFromInvocationData,
			String methodNameFromInvocation, StackTraceElement[] stackTrace) {
		this.className = classNameFromInvocationData;
		this.methodName = methodNameFromInvocation;
		this.stackTrace = stackTrace;
	}

	public String getClassName() {
		return className;
	}

	public String getMethodName() {
		return methodName;
	}

	public StackTraceElement[] getStackTrace() {
		return stackTrace;
	}
}
