/*
 * Declares a service contract that specializes the construct-state service for map entity metric
 * grouping IDs, their descriptors, and domain-aware constructs that pair the two; it declares no
 * members of its own.
 */
package com.dorratra.introscope.appmap.common.metricgroup;

import com.dorratra.introscope.appmap.common.mm.descriptor.MapEntityMetricGroupingDescriptor;
import com.dorratra.introscope.appmap.common.mm.id.ESEMapEntityMetricGroupingID;
import com.dorratra.introscope.spec.server.beans.IConstructStateService;
import com.dorratra.introscope.spec.server.beans.IDomainAwareConstruct;

public interface IMapEntityMetricGroupingService extends IConstructStateService<ESEMapEntityMetricGroupingID, MapEntityMetricGroupingDescriptor, IDomainAwareConstruct<ESEMapEntityMetricGroupingID, MapEntityMetricGroupingDescriptor>> 
{

}
