/*
 * Chooses and fills the DGAggregateMethodTracer for the tracers matched to one method. A custom
 * aggregator named in any tracer's parameters selects a shared instance registered in
 * MethodTracerAggregatorPluginFactory. Otherwise a new all-parameter aggregate is built when some
 * tracer needs parameter access, else a plain one, and stubbing is flagged when any tracer needs
 * it.
 */
package com.dorratra.diagnos.cmp.tracer;

import java.util.Collection;
import java.util.Iterator;

public class MethodTracerAggregator {
		
	public static DGAggregateMethodTracer aggregateForIntelligentInstrumentation(MethodTracer intelligentTracer)
	{
		// The registered instance is shared, so each call adds its tracer to the same object and
		// tracers accumulate across calls; a null tracer yields null.
		DGAggregateMethodTracer aggregate = MethodTracerAggregatorPluginFactory.getAggregator("intelligentAggregator");
		if(intelligentTracer != null){
			aggregate.addTracer(intelligentTracer);
				return aggregate;
		}
		return null;
	}
	
	
	public static DGAggregateMethodTracer aggregate(Collection tracers) {
		if (tracers.size() == 0) {
			return null; //no mutation;
		} else {
			// The first tracer in iteration order with a customAggregator parameter decides; e.g.
			// parameters a=1&customAggregator=foo&b=2 select the aggregator registered as foo.
			String aggregatorName = containsCustomAggregator(tracers);
			DGAggregateMethodTracer aggregate;
			if (aggregatorName != null) {		
				aggregate = MethodTracerAggregatorPluginFactory.getAggregator(aggregatorName);
				for (Iterator i = tracers.iterator();i.hasNext();) {
					aggregate.addTracer((MethodTracer)i.next());
				}
				if (needsStubbing(tracers)) {
					aggregate.setNeedsStubbing(true);
				}
				
				return aggregate;
			} else {
				// One tracer needing parameter access is enough to put every tracer into the
				// all-parameter aggregate.
				if (needsParameters(tracers)) {
					aggregate = new DGAggregateAllParameterMethodTracer();
					for (Iterator i = tracers.iterator();i.hasNext();) {
						aggregate.addTracer((MethodTracer)i.next());
					}
					if (needsStubbing(tracers)) {
						aggregate.setNeedsStubbing(true);
					}
					
					return aggregate;
				} else {
					aggregate = new DGAggregateMethodTracer();
					for (Iterator i = tracers.iterator();i.hasNext();) {
						aggregate.addTracer((MethodTracer)i.next());
					}
					if (needsStubbing(tracers)) {
						aggregate.setNeedsStubbing(true);
					}
					return aggregate;
				}
			}
			
		}
	}
	
	/*
	 * returns the name of custom aggregator, or null
	 */
	private static String containsCustomAggregator(Collection tracers){
		for(Iterator i = tracers.iterator();i.hasNext();){
			MethodTracer tracer = (MethodTracer) i.next();
			String aggregator = tracer.hasCustomAggregator();
			if (aggregator != null){
				return aggregator;
			}
		}
		return null;
	}
	
	private static boolean needsParameters(Collection tracers) {
		for (Iterator i = tracers.iterator();i.hasNext();) {
			MethodTracer tracer = (MethodTracer)i.next();
			if (tracer.needsParameterAccess()) {
				return true;
			}
		}
		return false;		
	}
	
	private static boolean needsStubbing(Collection tracers) {
		for (Iterator i = tracers.iterator();i.hasNext();) {
			MethodTracer tracer = (MethodTracer)i.next();
			if (tracer.needsStubbing()) {
				return true;
			}
		}
		return false;		
	}
	
}
