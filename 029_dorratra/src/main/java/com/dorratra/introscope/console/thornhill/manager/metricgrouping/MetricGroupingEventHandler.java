/*
 * Typed event handler for metric groupings: it passes the listener it is given to
 * ConstructEventHandler and implements the metric grouping listener interface. Its metricsMatched
 * and metricsUnmatched callbacks have empty bodies.
 */
package com.dorratra.introscope.console.thornhill.manager.metricgrouping;

import com.dorratra.introscope.console.thornhill.manager.ConstructEventHandler;
import com.dorratra.introscope.console.thornhill.manager.IConstructEventListener;

public class MetricGroupingEventHandler extends ConstructEventHandler implements IThornhillMetricGroupingEventListener {

	public MetricGroupingEventHandler(IConstructEventListener typedListener) {
		super (typedListener);
	}
	
	public void IThornhillMetricGroupingEventListener_metricsMatched(ThornhillMetricGroupingEvent event) {
	}
	    
	public void IThornhillMetricGroupingEventListener_metricsUnmatched(ThornhillMetricGroupingEvent event) {
	}

}
