package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.agent.transactiontrace.CrossCorrelationListParameterProvider;

import java.util.List;

/**
 * Provides the parameter for CC allowing the guid stored in the cache to be attached as an attribute.
 */
public class CrossCorrelationUpstreamGuidsProvider implements CrossCorrelationListParameterProvider{

    /**
     * Starts as null. getInstance returns null until setInstance is called.
     */
    private static CrossCorrelationUpstreamGuidsProvider theInstance;

    private HighPerformanceTransactionCache cache;

    public CrossCorrelationUpstreamGuidsProvider(HighPerformanceTransactionCache c) {
	cache = c;
    }

    @Override
    public List<String> getParam(String key) {
	return cache.getUpstreamGuids();
    }

    public static void setInstance(CrossCorrelationUpstreamGuidsProvider inst) {
	theInstance = inst;
    }

    public static CrossCorrelationUpstreamGuidsProvider getInstance() {
	return theInstance;
    }

}
