/*
 * Binds the generic construct-state service to image IDs and image descriptors, and declares no
 * members of its own.
 */
package com.dorratra.introscope.spec.server.beans.image;

import com.dorratra.introscope.spec.server.beans.IConstructStateService;
import com.dorratra.introscope.spec.server.beans.IDomainAwareConstruct;
import com.dorratra.introscope.spec.server.descriptor.ESEImageDescriptor;
import com.dorratra.introscope.spec.server.id.ESEImageID;

/**
 * The third type argument repeats the same ID and descriptor pair, so the constructs handled here
 * are domain-aware image constructs.
 */
public interface IImageService extends IConstructStateService<ESEImageID,ESEImageDescriptor,IDomainAwareConstruct<ESEImageID,ESEImageDescriptor>>{

}
