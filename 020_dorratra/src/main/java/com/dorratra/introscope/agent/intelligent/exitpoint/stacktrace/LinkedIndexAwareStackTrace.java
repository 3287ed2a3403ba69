package com.dorratra.introscope.agent.intelligent.exitpoint.stacktrace;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;

/**
 * A stack trace whose elements know their caller: the parent of the element at index i is the one
 * at index i + 1, and the last element has none.
 */
public class LinkedIndexAwareStackTrace
{
    private final IndexAwareTraceElement[] trace;

    public LinkedIndexAwareStackTrace(IndexAwareTraceElement[] trace)
    {
        this.trace = trace;
    }

    /**
     * @return the element at the index, or null when the index is outside the trace
     */
    public LinkedStackElement getElement(int index)
    {
        if (index < 0 || index >= trace.length)
        {
            return null;
        }
        return new LinkedStackElement(index);
    }

    /**
     * An element of the trace that can walk to its caller.
     */
    public class LinkedStackElement implements IndexAwareTraceElement
    {
        private final int position;

        private LinkedStackElement(int position)
        {
            this.position = position;
        }

        /**
         * @return the calling element, or null for the bottom of the trace
         */
        public LinkedStackElement parent()
        {
            return getElement(position + 1);
        }

        private IndexAwareTraceElement element()
        {
            return trace[position];
        }

        public String getFileName()
        {
            return element().getFileName();
        }

        public int getLineNumber()
        {
            return element().getLineNumber();
        }

        public String getPackageName()
        {
            return element().getPackageName();
        }

        public String getClassName()
        {
            return element().getClassName();
        }

        public String getMethodName()
        {
            return element().getMethodName();
        }

        public boolean isNativeMethod()
        {
            return element().isNativeMethod();
        }

        public int getIndex()
        {
            return element().getIndex();
        }

        public int getSizeOfMyStackTrace()
        {
            return element().getSizeOfMyStackTrace();
        }

        public StackTraceElement getStackTraceElement()
        {
            return element().getStackTraceElement();
        }

        @Override
        public String toString()
        {
            return element().toString();
        }
    }
}
