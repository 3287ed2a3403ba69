/*
 * Adapts a StackTraceElement, together with its position and the length of the trace it came from,
 * to IndexAwareTraceElement. The frame getters pass through to the wrapped element and fall back
 * to null, 0 or false when it is null. Two elements are equal when frame, index and trace length
 * all match, and hashCode sums the same three values so that equal elements hash alike.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint.stacktrace;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;
import com.dorratra.introscope.agent.intelligent.entrypoint.common.Utils;

public class WrappedStackTraceElement implements IndexAwareTraceElement {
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
     * Copies the three values out of any IndexAwareTraceElement, so another implementation can be
     * turned into this class.
     */
    public WrappedStackTraceElement(IndexAwareTraceElement element) {
        this.actualTraceElement = element.getStackTraceElement();
        this.index = element.getIndex();
        this.sizeOfStackTrace = element.getSizeOfMyStackTrace();
    }

    @Override
    public String getFileName() {
        if (this.actualTraceElement != null)
            return this.actualTraceElement.getFileName();
        return null;
    }

    public int getLineNumber() {
        if (this.actualTraceElement != null)
            return this.actualTraceElement.getLineNumber();
        return 0;
    }

    @Override
    public String getPackageName() {
        // The package is the class name up to its last dot, as computed by findPackage below.
        return findPackage(getClassName());
    }

    @Override
    public String getClassName() {
        if (this.actualTraceElement != null)
            return this.actualTraceElement.getClassName();
        return null;
    }

    @Override
    public String getMethodName() {
        if (this.actualTraceElement != null)
            return this.actualTraceElement.getMethodName();
        return null;
    }

    @Override
    public boolean isNativeMethod() {
        if (this.actualTraceElement != null)
            return this.actualTraceElement.isNativeMethod();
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
   
    public boolean equals(Object obj)
    {
        if (obj == this) {
            return true;
        }
        // Accepts any IndexAwareTraceElement implementation, not only this class, and compares it
        // through the interface getters.
        if (!(obj instanceof IndexAwareTraceElement))
        {
            return false;
        }
        IndexAwareTraceElement e = (IndexAwareTraceElement) obj; 
        if (e.getStackTraceElement().equals(this.actualTraceElement) && e.getIndex() == this.getIndex() && e.getSizeOfMyStackTrace() == this.getSizeOfMyStackTrace())
        {
            return true;
        }
        return false;
    }
    
    @Override
    public int hashCode()
    {
        // Sum of the element hash, index and size: index 2 in a 10-frame trace adds 12 to the
        // element hash.
        return this.actualTraceElement.hashCode() + this.index + this.sizeOfStackTrace;
    }

    @Override
    public StackTraceElement getStackTraceElement()
    {
        return this.actualTraceElement;
    }
    
    public String toString() {
        // Utils.formatStringRep wraps the text in braces, giving for example
        // "{a.Main.run(Main.java:5), index: 2, size: 10}".
        return Utils.formatStringRep(this.actualTraceElement.toString() + ", index: " + this.index + ", size: " + this.sizeOfStackTrace);
        
    }
    
    public static String findPackage(String className) {
        // Follows the same rule as Utils.findPackage: "a.b.C" gives "a.b", and "C" gives the empty
        // package.
        int index = className.lastIndexOf(PACKAGE_SEPARATOR);
        String packageName = (index > -1) ? className.substring(0, index) : WrappedStackTraceElement.EMPTY_PACKAGE;
        return packageName;
    }
}
