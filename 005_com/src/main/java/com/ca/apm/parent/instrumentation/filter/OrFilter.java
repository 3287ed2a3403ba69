/*
 * Combines child filters with a logical OR. doFilter asks each child in list order and stops at
 * the first true. It returns false when there are no children or when every child returns false.
 */
package com.ca.apm.parent.instrumentation.filter;

import com.ca.apm.parent.instrumentation.helper.WrappedStackTraceElement;

import java.util.Iterator;
import java.util.Set;

public class OrFilter extends AbstractFilterList{
    public OrFilter(TraceElementFilter primaryFilter, TraceElementFilter secondaryFilter) {
        super(primaryFilter, secondaryFilter);
    }

    public OrFilter(Set<TraceElementFilter> filters) {
        super(filters);
    }

    /**
     *
     * TraceElementFilter interface impl
     */
    @Override
    public boolean doFilter(WrappedStackTraceElement traceElement) {
        Iterator<TraceElementFilter> filterIter = getIterator();
        boolean result = false;
        TraceElementFilter nextFilter;
        while(filterIter.hasNext()){
            nextFilter = filterIter.next();
            result =  nextFilter.doFilter(traceElement);
            // Stopping here also keeps later children's side effects from running, such as
            // MethodFilter marking a frame as thread start.
            if(result)
                break;
        }
        return result;
    }
}
