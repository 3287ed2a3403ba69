package com.dorratra.introscope.appmap.common.unmonitoredcomponentgroup;

import com.dorratra.introscope.appmap.common.mm.descriptor.UnmonitoredComponentGroupDescriptor;
import com.dorratra.introscope.appmap.common.mm.id.ESEUnmonitoredComponentGroupID;
import com.dorratra.introscope.spec.server.beans.IConstructStateService;
import com.dorratra.introscope.spec.server.beans.IDomainAwareConstruct;

/**
 * Construct state service for unmonitored component groups.
 */
public interface IUnmonitoredComponentGroupService
    extends IConstructStateService<ESEUnmonitoredComponentGroupID, UnmonitoredComponentGroupDescriptor, IDomainAwareConstruct<ESEUnmonitoredComponentGroupID, UnmonitoredComponentGroupDescriptor>>
{

}
