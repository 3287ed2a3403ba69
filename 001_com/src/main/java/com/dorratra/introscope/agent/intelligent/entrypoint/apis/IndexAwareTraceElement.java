package com.dorratra.introscope.agent.intelligent.entrypoint.apis;

/**
 * One frame of a stack trace that knows its position in the trace it was taken from and the
 * length of that trace.
 */
public interface IndexAwareTraceElement {

	String getFileName();

	int getLineNumber();

	/**
	 * The class name up to its last dot; empty for a class in the default package.
	 */
	String getPackageName();

	String getClassName();

	String getMethodName();

	boolean isNativeMethod();

	/**
	 * Position of this frame in its trace.
	 */
	int getIndex();

	/**
	 * Length of the trace this frame belongs to.
	 */
	int getSizeOfMyStackTrace();

	StackTraceElement getStackTraceElement();
}
