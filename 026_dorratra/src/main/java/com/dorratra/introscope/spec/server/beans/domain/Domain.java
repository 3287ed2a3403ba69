/*
 * Domain construct sent over the wire, built on WireConstruct with an ESEDomainID and an
 * ESEDomainDescriptor. Its accessors delegate to the superclass: the ID and descriptor getters
 * return getConstructID and getESEDescriptor under domain-specific names, and getDescription reads
 * from that descriptor. getDomainSpecifier builds a new MatchExactDomainSpecifier from the name on
 * each call.
 */
package com.dorratra.introscope.spec.server.beans.domain;

import com.dorratra.introscope.domain.DomainNameConverter;
import com.dorratra.introscope.spec.server.api.IDomainSpecifier;
import com.dorratra.introscope.spec.server.beans.ITrackedDomain;
import com.dorratra.introscope.spec.server.beans.WireConstruct;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchExactDomainSpecifier;
import com.dorratra.introscope.spec.server.descriptor.ESEDomainDescriptor;
import com.dorratra.introscope.spec.server.id.ESEDomainID;

public class Domain extends WireConstruct<ESEDomainID, ESEDomainDescriptor> implements ITrackedDomain {
    private static final long serialVersionUID = 7895365150148105077L;

    public Domain() {

    }

    public Domain(ESEDomainID aConstructid, ESEDomainDescriptor aDescriptor, boolean aIsEditable, boolean aIsEffectivelyActive) {
        super(aConstructid, aDescriptor, aIsEditable, aIsEffectivelyActive);
    }

    public ESEDomainID getDomainID() {
        return getConstructID();
    }

    public IDomainSpecifier getDomainSpecifier() {
        return new MatchExactDomainSpecifier(getName());
    }

    /**
     * Returns the name as converted for display by DomainNameConverter
     */
    @Override
    public String getSimpleName() {
        // Converts on each call rather than caching, so the result always follows the current
        // getName value.
        return DomainNameConverter.convertName(getName());
    }

    public String getDescription() {
        return getDomainDescriptor().getDescription();
    }

    public ESEDomainDescriptor getDomainDescriptor() {
        return getESEDescriptor();
    }

}
