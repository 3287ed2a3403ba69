package com.dorratra.introscope.appmap.common.entity;

import com.dorratra.introscope.appmap.common.mm.descriptor.AEntityDescriptor;
import com.dorratra.introscope.appmap.common.mm.id.AESEEntityID;
import com.dorratra.introscope.spec.server.beans.IConstructStateService;
import com.dorratra.introscope.spec.server.beans.IDomainAwareConstruct;

/**
 * App map service for retrieving the state of constructs in the app map framework, keyed by entity id.
 *
 */
public interface IMapEntityService extends
IConstructStateService<AESEEntityID, AEntityDescriptor, IDomainAwareConstruct<AESEEntityID, AEntityDescriptor>>{
}
