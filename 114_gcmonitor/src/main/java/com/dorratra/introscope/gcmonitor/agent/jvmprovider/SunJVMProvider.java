/*
 * Gathers GC metric sources for a Sun JVM from the platform management beans and passes publish
 * and teardown calls on to them. getGCInformation builds a GCGenerics, one GCCollector per
 * collector bean, and GCMemoryPools for the heap pools plus the permanent generation or metaspace
 * pool. The publish and destroy methods walk those sources in that order, so getGCInformation must
 * run first.
 */
package com.dorratra.introscope.gcmonitor.agent.jvmprovider;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.gcmonitor.instrumentation.ApplicationException;
import com.dorratra.introscope.gcmonitor.instrumentation.GCCollector;
import com.dorratra.introscope.gcmonitor.instrumentation.GCGenerics;
import com.dorratra.introscope.gcmonitor.instrumentation.GCMemoryPool;
import com.dorratra.introscope.gcmonitor.metricpublisher.MetricPublisherFactory;
import com.dorratra.introscope.gcmonitor.metricpublisher.agent.AgentMetricPublisher;
import com.dorratra.util.feedback.Module;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.util.ArrayList;
import java.util.List;

public class SunJVMProvider implements JVMProvider {
	/**
	 * Internal log module
	 */
	private static final Module kSunJVMProviderModule = new Module("SunJVMProvider");

    private String fJvmString = "";
    private GCGenerics gcGenerics = null;
    private List<GCCollector> collectors = null;
    private List<GCMemoryPool> memoryPools = null;
	private IAgent fAgent = null;

    public SunJVMProvider(IAgent agent, String name) {
        this.fJvmString = name;
		this.fAgent = agent;
    }
    
    /**
     * Rebuilds all three sources on each call, replacing any earlier lists rather than adding to
     * them.
     */
    public void getGCInformation() {
    	
        gcGenerics = new GCGenerics(fJvmString);

        List<GarbageCollectorMXBean> garbageCollectorMXBeans = getGarbageCollectorMXBeans();

        collectors = new ArrayList<GCCollector>();

        for (GarbageCollectorMXBean gcMXbean : garbageCollectorMXBeans) {
           
                if (gcGenerics != null) {
                    // Receives every collector name in turn, in the order the platform returns the
                    // beans.
                    gcGenerics.setfGcPolicy(gcMXbean.getName());
                }

                GCCollector collector = new GCCollector(gcMXbean);
                collectors.add(collector);
            
        }

        List<MemoryPoolMXBean> memoryPoolMXBeans = getMemoryPoolMXBeans();

        memoryPools = new ArrayList<GCMemoryPool>();

        // In the filter below && binds tighter than ||, so every HEAP pool is kept whatever its
        // name, while a NON_HEAP pool is kept only if its name contains Perm Gen or Metaspace; a
        // Metaspace pool is kept and any other non-heap pool is skipped.
        for (MemoryPoolMXBean mxBean : memoryPoolMXBeans) {

		// heap pools, plus the non-heap permanent generation / metaspace
		if (mxBean.getType().name().equals("HEAP") || mxBean.getType().name().equals("NON_HEAP") && (mxBean.getName().contains("Perm Gen") || mxBean.getName().contains("Metaspace"))) {
			
			GCMemoryPool memoryPool = new GCMemoryPool(mxBean);
			memoryPools.add(memoryPool);
		}

        }

    }

    /**
     * Passes the cached-or-fresh flag unchanged to every source; an empty list simply publishes
     * nothing for that group.
     */
    public void publishMetricValues(boolean useCachedValues) {

        if (gcGenerics != null) {
            gcGenerics.publish(useCachedValues);
        }

        for (GCCollector collector : collectors) {
            if (collector != null) {
                collector.publishMetricValues(useCachedValues);            
            }
        }

        for (GCMemoryPool gcMemoryPool : memoryPools) {
            if (gcMemoryPool != null) {                
               gcMemoryPool.publishMetricValues(useCachedValues);
            }            
        }
    }

    public void destroyMetrics() {

		try {
			// Requires the factory's current publisher to be an AgentMetricPublisher, as set by
			// useAgentMetricPublisher; any other type raises ClassCastException, which this catch
			// does not handle.
			DataAccumulatorFactory accumulatorFactory = ((AgentMetricPublisher) MetricPublisherFactory.getInstance()
					.getMetricPublisher()).getAccumulatorFactory();

			if (gcGenerics != null) {
				gcGenerics.turnOffMetrics(accumulatorFactory);
			}

			for (GCCollector collector : collectors) {
				collector.turnOffMetrics(accumulatorFactory);
			}

			for (GCMemoryPool gcMemoryPool : memoryPools) {
				gcMemoryPool.turnOffMetrics(accumulatorFactory);
			}

		} catch (ApplicationException e) {
			// Logs the failure before rethrowing, so the error is recorded even if a caller
			// swallows the exception.
			fAgent.IAgent_getModuleFeedback().error(kSunJVMProviderModule, "Unable to turn off GC Monitor metrics reporting", e);
			throw new BaseException(e); // rethrown unchecked
		}
        
    }
    
    /**
     * Protected so a subclass can supply its own collector beans; returns the list from
     * ManagementFactory as is.
     */
    protected List getGarbageCollectorMXBeans(){
    	List<GarbageCollectorMXBean> garbageCollectorMXBeans = java.lang.management.ManagementFactory
                .getGarbageCollectorMXBeans();
    	return garbageCollectorMXBeans;
    }
    
    protected List getMemoryPoolMXBeans(){
    	List<MemoryPoolMXBean> memoryPoolMXBeans = java.lang.management.ManagementFactory
                .getMemoryPoolMXBeans();
    	return memoryPoolMXBeans;
    }
    
    /**
     * These accessors expose the built state and throw if getGCInformation has not run; indexes
     * follow the bean order.
     */
    protected int getMemoryPoolsSize(){
    	return memoryPools.size();
    }
    
    protected int getCollectorsSize(){
    	return collectors.size();
    }
    
    protected GCGenerics getGcGenerics(){
    	return gcGenerics;
    }
    
    protected GCCollector getCollector(int index){
    	return collectors.get(index);
    }
    
    protected GCMemoryPool getMemoryPool(int index){
    	return memoryPools.get(index);
    }
}
