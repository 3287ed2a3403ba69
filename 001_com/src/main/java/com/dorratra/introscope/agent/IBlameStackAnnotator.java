package com.dorratra.introscope.agent;

import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;

/**
 * Two overloads share context, raw prefix, pojo info, computed blame, trace flags and the boundary
 * flag. One annotates the current stack through a lazy metric name provider and invocation data.
 * The other targets a given transaction element and stack element.
 */
public interface IBlameStackAnnotator {

    /** Annotate the current blame stack for this tracer invocation. */
    public void annotateBlameStack(Object context, String rawPrefix, String processedPurePojoInfo, String computedBlame, int traceFlags, LazyMetricNameProvider lazyMetricNameProvider, InvocationData invocationData, boolean handlingBoundary);
    /** Annotate the blame stack in a specific transaction element. */
    public void annotateBlameStack(Object context, String rawPrefix, String processedPurePojoInfo, String computedBlame, int traceFlags, ITransactionElement transactionElement, IStackElement sTargetElement, boolean handlingBoundary);
    
}
