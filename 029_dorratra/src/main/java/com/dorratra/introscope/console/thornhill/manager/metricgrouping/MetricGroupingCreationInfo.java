/*
 * Carries a metric grouping descriptor and its ID into the shared creation-info base class, and
 * hands them back with their specific types. The constructor passes both to the superclass, and
 * each getter casts the stored base value back, so a mismatched value would fail with
 * ClassCastException.
 */
package com.dorratra.introscope.console.thornhill.manager.metricgrouping;

import com.dorratra.introscope.console.thornhill.manager.AContainableConstructCreationInfo;
import com.dorratra.introscope.spec.server.descriptor.ESEMetricGroupingDescriptor;
import com.dorratra.introscope.spec.server.id.ESEMetricGroupingID;

/**
 * A creation info for the specific descriptor.
 * 
 */
public class MetricGroupingCreationInfo extends AContainableConstructCreationInfo {
  public MetricGroupingCreationInfo(ESEMetricGroupingDescriptor descriptor ,ESEMetricGroupingID rMetricGrouping) {
    super(descriptor, rMetricGrouping);
  }
  
  public ESEMetricGroupingDescriptor getRuleDescriptor() {return (ESEMetricGroupingDescriptor) getDescriptor();}

  public ESEMetricGroupingID getMetricGroupingID () {return (ESEMetricGroupingID) getConstructID();}
}
