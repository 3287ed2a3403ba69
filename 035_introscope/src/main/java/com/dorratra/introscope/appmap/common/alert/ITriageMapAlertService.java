/*
 * Declares the service for triage map alert construct state, binding IConstructStateService to
 * AESETriageMapAlertID keys, ATriageMapAlertDescriptor descriptors and domain-aware constructs of
 * those two types.
 */
package com.dorratra.introscope.appmap.common.alert;

import com.dorratra.introscope.appmap.common.mm.descriptor.ATriageMapAlertDescriptor;
import com.dorratra.introscope.appmap.common.mm.id.AESETriageMapAlertID;
import com.dorratra.introscope.spec.server.beans.IConstructStateService;
import com.dorratra.introscope.spec.server.beans.IDomainAwareConstruct;

public interface ITriageMapAlertService extends
        IConstructStateService<AESETriageMapAlertID, ATriageMapAlertDescriptor, IDomainAwareConstruct<AESETriageMapAlertID,ATriageMapAlertDescriptor>> {
}
