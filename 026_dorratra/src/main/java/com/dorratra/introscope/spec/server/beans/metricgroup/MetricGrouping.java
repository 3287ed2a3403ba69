/*
 * Represents a metric grouping as a bundled tracked construct keyed by ESEMetricGroupingID and
 * described by an ESEMetricGroupingDescriptor. Every constructor argument goes straight to the
 * base class, and the only addition is a typed accessor for that descriptor.
 */
package com.dorratra.introscope.spec.server.beans.metricgroup;

import com.dorratra.introscope.spec.server.beans.BundledTrackedConstruct;
import com.dorratra.introscope.spec.server.descriptor.ESEMetricGroupingDescriptor;
import com.dorratra.introscope.spec.server.id.ESEMetricGroupingID;
import com.dorratra.introscope.spec.server.id.ESEModuleID;

public class MetricGrouping extends BundledTrackedConstruct<ESEMetricGroupingID, ESEMetricGroupingDescriptor> {


    private static final long serialVersionUID = -405497447550474650L;

    public MetricGrouping() {
        super();
    }

    public MetricGrouping(ESEMetricGroupingID constructid, ESEMetricGroupingDescriptor descriptor, boolean isEditable, boolean isEffectivelyActive,
                          String domain, ESEModuleID moduleID) {
        super(constructid, descriptor, isEditable, isEffectivelyActive, domain, moduleID);
    }


    /**
     * Delegates to the base class getESEDescriptor, already typed by the generic parameter, so no
     * cast is needed.
     */
    public ESEMetricGroupingDescriptor getMetricGroupingDescriptor() {
        return getESEDescriptor();
    }
}
