/*
 * Declares a construct keyed by an ESEDomainID with an ESEDomainDescriptor that also exposes a
 * simple name.
 */
package com.dorratra.introscope.spec.server.beans;

import com.dorratra.introscope.spec.server.descriptor.ESEDomainDescriptor;
import com.dorratra.introscope.spec.server.id.ESEDomainID;

public interface ITrackedDomain extends IConstruct<ESEDomainID,ESEDomainDescriptor>
{
    public String getSimpleName();
}
