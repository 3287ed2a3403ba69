/*
 * Declares a construct state service over metric grouping IDs, descriptors and MetricGrouping
 * objects, adding a lookup of one MetricGrouping by its ID that may throw
 * ConstructNotFoundException or ConnectionException.
 */
package com.dorratra.introscope.spec.server.beans.metricgroup;

import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.beans.IConstructStateService;
import com.dorratra.introscope.spec.server.descriptor.ESEMetricGroupingDescriptor;
import com.dorratra.introscope.spec.server.id.ESEMetricGroupingID;
import com.dorratra.isengard.messageprimitives.ConnectionException;

public interface IMetricGroupingService
        extends IConstructStateService<ESEMetricGroupingID, ESEMetricGroupingDescriptor, MetricGrouping> {


    MetricGrouping getMetricGrouping(ESEMetricGroupingID metricGroupID)
            throws ConnectionException, ConstructNotFoundException;

}
