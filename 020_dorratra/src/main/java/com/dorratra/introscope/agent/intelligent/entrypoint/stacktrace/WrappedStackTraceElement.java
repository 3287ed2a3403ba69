package com.dorratra.introscope.agent.intelligent.entrypoint.stacktrace;

import com.dorratra.introscope.agent.intelligent.detection.rules.CommonUtils;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;

/**
 * This class acts as a wrapper on the {@link StackTraceElement} to provide API
 * for other classes to fetch more information for each element of the stack
 * trace, such as its index and the size of its stack trace.
 */
public class WrappedStackTraceElement implements IndexAwareTraceElement {

    /**
     * May be null. The getters then return null, 0 or false, but equals, hashCode and toString
     * expect a wrapped element.
     */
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

    /**
     * Copies the other element's frame reference, index and size. The result equals the source.
     */
    public WrappedStackTraceElement(IndexAwareTraceElement element) {
        actualTraceElement = element.getStackTraceElement();
        this.index = element.getIndex();
        this.sizeOfStackTrace = element.getSizeOfMyStackTrace();

    }

    /**
     * @return the source file name of the wrapped element, or
     *         <code>null</code> if there is no wrapped element
     */
    public String getFileName() {
        return actualTraceElement != null ? actualTraceElement.getFileName() : null;
    }

    /**
     * @return the line number of the wrapped element, or 0 if there is no
     *         wrapped element
     */
    public int getLineNumber() {
        // A null element gives 0. A wrapped element keeps StackTraceElement's own negative values
        // for unknown or native lines.
        return actualTraceElement != null ? actualTraceElement.getLineNumber() : 0;
    }

    /**
     * @return the package name of the method frame that this element
     *         represents, or an empty string for the default package
     * 
     */
    public String getPackageName() {
        return findPackage(getClassName());
    }

    /**
     * @return the fully qualified name of the method's class, or
     *         <code>null</code> if there is no wrapped element
     */
    @Override
    public String getClassName() {
        return actualTraceElement != null ? actualTraceElement.getClassName() : null;
    }

    /**
     * @return the name of the method containing the execution point represented
     *         by this element, or <code>null</code> if there is no wrapped
     *         element
     */
    @Override
    public String getMethodName() {
        return actualTraceElement != null ? actualTraceElement.getMethodName() : null;
    }

    /**
     * @return true if the method containing the execution point represented by
     *         this stack trace element is a native method.
     */
    @Override
    public boolean isNativeMethod() {
        return actualTraceElement != null ? actualTraceElement.isNativeMethod() : false;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public int getSizeOfMyStackTrace() {
        return sizeOfStackTrace;
    }

    @Override
    public StackTraceElement getStackTraceElement() {
        return actualTraceElement;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof IndexAwareTraceElement)) {
            return false;
        }

        final IndexAwareTraceElement e = (IndexAwareTraceElement) obj;
        // Equal only when the frame, position and trace length all match, against any
        // IndexAwareTraceElement implementation. The same frame at another index, or in a trace of
        // another length, is not equal.
        final boolean equals = e.getStackTraceElement().equals(actualTraceElement) //
                && e.getIndex() == getIndex() //
                && e.getSizeOfMyStackTrace() == getSizeOfMyStackTrace();

        return equals;
    }

    @Override
    public int hashCode() {
        // Agrees with equals, but the sum can collide. For example, index 2 with size 5 and index
        // 3 with size 4 add the same amount.
        return actualTraceElement.hashCode() + index + sizeOfStackTrace;
    }

    @Override
    public String toString() {
        return CommonUtils.formatStringRep(actualTraceElement.toString() + ", index: " + index + ", size: "
                + sizeOfStackTrace);
    }

    /**
     * @param className
     *            the fully qualified class name
     * @return the package or an empty string if none
     */
    public static String findPackage(String className) {
        String packageName;
        // For example, "com.foo.Bar" gives "com.foo", "a.B$C" gives "a", and "Bar" has no
        // separator and gives an empty string.
        int index = className.lastIndexOf(PACKAGE_SEPARATOR);
        packageName = index <= -1 ? EMPTY_PACKAGE : className
                .substring(0, index);
        return packageName;
    }
}
