/*
 * Listener type for metric grouping construct events; it adds no methods to
 * IConstructEventListener.
 */
package com.dorratra.introscope.console.thornhill.manager.metricgrouping;

import com.dorratra.introscope.console.thornhill.manager.IConstructEventListener;

public interface IThornhillMetricGroupingEventListener extends IConstructEventListener {
}
