package com.ca.apm.parent.instrumentation.helper;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;

/**
 * A wrapper for the actual {@link StackTraceElement} in the context of the
 * parent instrumentation work.
 */
public final class WrappedStackTraceElement implements IndexAwareTraceElement {
    /**
     * May be null. The getters then return null, 0 or false instead of delegating.
     */
    private final StackTraceElement actualTraceElement;

    /**
     * The index of the method represented by this elemnent
     * in the current actual stack trace snapshot.
     */
    private final int index;
    
    /**
     * The size of the stack trace this element belongs to.
     */
    private final int sizeOfStackTrace;

    /**
     * Indicates if this element is the logical start of the thread.
     */
    private boolean isLogicalThreadStart = false;

    /**
     * The value that represents an empty package name.
     */
    private static final String EMPTY_PACKAGE = "";

    /**
     * The package separator character.
     */
    private static final String PACKAGE_SEPARATOR = ".";
    
    public WrappedStackTraceElement(final StackTraceElement traceElement, final int index, final int sizeOfStackTrace) {
        this.actualTraceElement = traceElement;
        this.index = index;
        this.sizeOfStackTrace = sizeOfStackTrace;
    }

    public String getFileName() {
        if (actualTraceElement != null) {
            return actualTraceElement.getFileName();
        }
        
        return null;
    }

    public int getLineNumber() {
        if (actualTraceElement != null) {
            return actualTraceElement.getLineNumber();
        }
        
        return 0;
    }

    public String getPackageName() {
        final String className = getClassName();
        return (className == null) ? null : findPackage(className);
    }

    public String getClassName() {
        if (actualTraceElement != null) {
            return actualTraceElement.getClassName();
        }
        
        return null;
    }

    public String getMethodName() {
        if (actualTraceElement != null) {
            return actualTraceElement.getMethodName();
        }
        
        return null;
    }

    public boolean isNativeMethod() {
        if (actualTraceElement != null) {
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
     * One-way switch. Once set, nothing here clears it.
     */
    public void SetAsThreadStartElement() {
        isLogicalThreadStart = true;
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
        
        // Any IndexAwareTraceElement implementation can be equal to this one, as long as its
        // frame, index and stack size all match.
        if (!(obj instanceof IndexAwareTraceElement)) {
            return false;
        }

        IndexAwareTraceElement e = (IndexAwareTraceElement) obj;

        if (!(actualTraceElement == null ? e.getStackTraceElement() == null : actualTraceElement.equals(e.getStackTraceElement()))) {
            return false;
        }

        if (e.getIndex() != getIndex()) {
            return false;
        }
        
        if (e.getSizeOfMyStackTrace() != getSizeOfMyStackTrace()) {
            return false;
        }
        
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal elements share a hash. For example, a
        // frame hash of 10 at index 2 of 5 gives 17.
        return (actualTraceElement == null ? 0 : actualTraceElement.hashCode()) + index + sizeOfStackTrace;
    }

    /**
     * Finds the package name from the given fully qualified class name. This
     * method only considers the . as the separator character for the package
     * substitutes.
     *
     * @param className
     *            The fully qualified class name.
     *
     * @return The package name, or empty string if the class is in the default
     *         package.
     */
    public static String findPackage(String className) {
        // Only '.' is a separator, so nested classes keep their '$' part. "a.b.C$D" gives "a.b",
        // and "C" gives "".
        int index = className.lastIndexOf(WrappedStackTraceElement.PACKAGE_SEPARATOR);
         String packageName = (index <= -1) ? WrappedStackTraceElement.EMPTY_PACKAGE : className.substring(0, index);

        return packageName;
    }
}
