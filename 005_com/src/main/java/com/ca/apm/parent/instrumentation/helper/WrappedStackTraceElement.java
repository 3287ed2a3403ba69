/*
 * Wraps a stack trace element together with its position and the length of the trace it came from.
 * Each accessor tolerates a null element by returning null, 0 or false. equals and hashCode use
 * the element, index and size, so two wrappers of the same frame at different depths are not
 * equal. The thread-start mark is a mutable flag set after construction and is left out of both
 * equality and the hash.
 */
package com.ca.apm.parent.instrumentation.helper;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;

public final class WrappedStackTraceElement implements IndexAwareTraceElement {

	private final StackTraceElement actualTraceElement;
	private final int index;
	private final int sizeOfStackTrace;
	private boolean isLogicalThreadStart = false;
	private static final String EMPTY_PACKAGE = "";
	private static final String PACKAGE_SEPARATOR = ".";

	public WrappedStackTraceElement(final StackTraceElement traceElement, final int index,
	                                final int sizeOfStackTrace) {
		this.actualTraceElement = traceElement;
		this.index = index;
		this.sizeOfStackTrace = sizeOfStackTrace;
	}

	public String getFileName() {
		if (null != actualTraceElement) {
			return actualTraceElement.getFileName();
		}

		return null;
	}

	public int getLineNumber() {
		if (null != actualTraceElement) {
			return actualTraceElement.getLineNumber();
		}

		return 0;
	}

	/**
	 * Null when there is no class name. For a class in the default package it is the empty string.
	 */
	public String getPackageName() {
		final String className = getClassName();
		return (null == className) ? null : findPackage(className);
	}

	public String getClassName() {
		if (null != actualTraceElement) {
			return actualTraceElement.getClassName();
		}

		return null;
	}

	public String getMethodName() {
		if (null != actualTraceElement) {
			return actualTraceElement.getMethodName();
		}

		return null;
	}

	public boolean isNativeMethod() {
		if (null != actualTraceElement) {
			return actualTraceElement.isNativeMethod();
		}

		return false;
	}

	@Override
	public int getIndex() {
		return index;
	}

	@Override
	public int getSizeOfMyStackTrace() {
		return sizeOfStackTrace;
	}

	public boolean isThreadStartElement() {
		return isLogicalThreadStart;
	}

	/**
	 * One-way switch: there is no method that clears the mark once it is set.
	 */
	public void SetAsThreadStartElement() {
		isLogicalThreadStart = true;
	}

	@Override
	public StackTraceElement getStackTraceElement() {
		return this.actualTraceElement;
	}

	/**
	 * Accepts any IndexAwareTraceElement, not just this class. Two null elements count as equal,
	 * and the thread-start flag is ignored.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}

		if (!(obj instanceof IndexAwareTraceElement)) {
			return false;
		}

		final IndexAwareTraceElement e = (IndexAwareTraceElement)obj;

		return (null == this.actualTraceElement ? null == e.getStackTraceElement() : this.actualTraceElement.equals(e.getStackTraceElement()))
			   && e.getIndex() == this.getIndex()
		       && e.getSizeOfMyStackTrace() == this.getSizeOfMyStackTrace();
	}

	@Override
	public int hashCode() {
		// Sums the element hash, index and size, which keeps it consistent with equals, since
		// equal objects share all three values.
		return (null == actualTraceElement ? 0 : actualTraceElement.hashCode()) + index + sizeOfStackTrace;
	}

	/**
	 * Takes the text before the last dot, so "java.lang.String" gives "java.lang" and "Foo" gives
	 * the empty string. A null className is not handled here, which is why getPackageName checks
	 * for null first.
	 */
	public static String findPackage(final String className) {
		final int index = className.lastIndexOf(PACKAGE_SEPARATOR);
		final String packageName = (index <= -1 ? EMPTY_PACKAGE
		                             : className.substring(0, index));
		return packageName;
	}

}
