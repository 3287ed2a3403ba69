/*
 * Decorates one stack frame with its position in a filtered trace and that trace's length, as
 * produced by StackTraceRepository.wrapTrace. Most accessors delegate to the wrapped frame and
 * fall back to null, 0 or false when it is null. Equality and hashing combine the frame with both
 * numbers. So the same frame at a different position, or in a trace of another length, is a
 * different element.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint.stacktrace;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;
import com.dorratra.introscope.agent.intelligent.entrypoint.common.Utils;

public final class WrappedStackTraceElement implements IndexAwareTraceElement {

	private final StackTraceElement actualTraceElement;
	private final int index;
	private final int sizeOfStackTrace;

	private static final String EMPTY_PACKAGE = "";
	private static final String PACKAGE_SEPARATOR = ".";

	public WrappedStackTraceElement(StackTraceElement traceElement, int index, int sizeOfStackTrace) {
		this.actualTraceElement = traceElement;
		this.index = index;
		this.sizeOfStackTrace = sizeOfStackTrace;
	}

	@Override
	public String getFileName() {
		if (actualTraceElement != null)
			return actualTraceElement.getFileName();
		return null;
	}

	public int getLineNumber() {
		if (actualTraceElement != null)
			return actualTraceElement.getLineNumber();
		return 0;
	}

	@Override
	public String getPackageName() {
		// Derives the package from the class name on each call rather than storing it.
		return WrappedStackTraceElement.findPackage(this.getClassName());
	}

	@Override
	public String getClassName() {
		if (actualTraceElement != null)
			return actualTraceElement.getClassName();

		return null;
	}

	@Override
	public String getMethodName() {
		if (actualTraceElement != null)
			return actualTraceElement.getMethodName();

		return null;
	}

	@Override
	public boolean isNativeMethod() {
		if (actualTraceElement != null)
			return actualTraceElement.isNativeMethod();

		return false;
	}

	@Override
	public int getIndex() {
		return this.index;
	}

	@Override
	public int getSizeOfMyStackTrace() {
		return this.sizeOfStackTrace;
	}

	@Override
	public StackTraceElement getStackTraceElement() {
		return this.actualTraceElement;
	}

	@Override
	public boolean equals(Object obj) {

		if (obj == this)
			return true;

		if (!(obj instanceof IndexAwareTraceElement))
			return false;

		
		IndexAwareTraceElement e = (IndexAwareTraceElement) obj;
		// Compares through the interface, so any IndexAwareTraceElement with an equal frame, index
		// and size counts as equal.
		if (e.getStackTraceElement().equals(this.actualTraceElement)
				&& e.getIndex() == this.getIndex()
				&& e.getSizeOfMyStackTrace() == this.getSizeOfMyStackTrace()) {

			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Sums the three parts, which stays consistent with equals since equal elements share all
		// three values.
		return this.actualTraceElement.hashCode() + index + sizeOfStackTrace;
	}

	@Override
	public String toString() {
		return Utils.formatStringRep(this.actualTraceElement.toString() + ", index: " + index
				+ ", size: " + sizeOfStackTrace);
	}

	/**
	 * Takes everything before the last dot: "java.util.Map" gives "java.util", and a class name
	 * with no dot gives an empty string.
	 */
	public static String findPackage(String className) {
		int index = className.lastIndexOf(PACKAGE_SEPARATOR);
		return (index <= -1) ? EMPTY_PACKAGE : className.substring(0, index);
	}

}
