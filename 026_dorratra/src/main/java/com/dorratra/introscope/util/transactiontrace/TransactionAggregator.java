package com.dorratra.introscope.util.transactiontrace;

import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;
import com.dorratra.wilyassert.Assertion;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * <p>Gets aggregated transaction resource information from transaction trace
 * data.</p>
 */
public class TransactionAggregator {

	/**
     * @param transactionTraceData
     * @return an aggregated mapping for all the transaction trace data given 
     */
    public static Map<String,AggregatedTransactionResource> getAggregatedTransactionResources(TransactionTraceData[] transactionTraceData){
        Map<String, AggregatedTransactionResource> aggregatedResourceMap = new HashMap<String, AggregatedTransactionResource>();
        for (TransactionTraceData data : transactionTraceData) {
			TransactionTraceData data1 = (TransactionTraceData) data;
			getAggregatedTransactionResources(data1.getRootComponent(), aggregatedResourceMap);
        }
        return aggregatedResourceMap; 
    }
    /**
     * builds the aggregated transaction resource map from that
     * transaction trace data, walking the components with a stack
     * @param transactionTraceData
     * @param aggregatedResourceMap
     */
    private static void getAggregatedTransactionResources(TransactionComponentData transactionTraceData, Map<String, AggregatedTransactionResource> aggregatedResourceMap) {
        Assertion.wilyAssert (transactionTraceData != null);

        // we follow the structure of the trace data with no
        // already visited check, so duplicates are counted each time they
        // occur in the aggregations like maximum, minimum, call count and durations.
        // the order of the components is not maintained with this approach, but this
        // is not important for the aggregation
        
        LinkedList<TransactionComponentData> stack = new LinkedList<TransactionComponentData>();
        stack.addLast(transactionTraceData);
        while (!stack.isEmpty()) {
			TransactionComponentData current = (TransactionComponentData) stack.removeLast();
	        getAggregatedTransactionResources2(current, aggregatedResourceMap);
            int calledTraceCount = current.getSubNodeCount();
    		for(int i=0; i<calledTraceCount; i++){
    			TransactionComponentData calledComponentData = (TransactionComponentData)current.getCalledComponent(i);
    			stack.addLast(calledComponentData);
    		}
        }
	}
    /**
     * constructs the map elements for the components
     * @param transactionTraceData
     * @param aggregatedResourceMap
     */
    private static void getAggregatedTransactionResources2(TransactionComponentData transactionTraceData, Map<String, AggregatedTransactionResource> aggregatedResourceMap) {
        Assertion.wilyAssert (transactionTraceData != null);
        long duration =0;
        
        // net duration is used for the aggregation; it is in microseconds.
        duration = transactionTraceData.getNetDurationInMicrosecs();
        
        String key = transactionTraceData.getResource();
        AggregatedTransactionResource component = aggregatedResourceMap.get(key);
        
        if (component == null) {
            component = new AggregatedTransactionResource (key,duration);
            aggregatedResourceMap.put(key, component);
        } 
        else {
            component.addDuration(duration);
        } 
    }
}
