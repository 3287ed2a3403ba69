package com.dorratra.introscope.spec.server.beans.snmp;

import com.dorratra.introscope.spec.server.beans.IConstructStateService;
import com.dorratra.introscope.spec.server.beans.IDomainAwareConstruct;
import com.dorratra.introscope.spec.server.descriptor.ESESnmpCollectionDescriptor;
import com.dorratra.introscope.spec.server.id.ESESnmpCollectionID;

/**
 * This interface represents the management interface to a collection of SNMP variable bindings.
 * These notifications provide the granularity of documentation to cover a set of SNMP variables.
 * A collection of SNMP notifications can be flagged for publication and then can be used to
 * impose a local department descriptor upon a section of values.
 */

public
interface ISnmpCollectionService 
extends IConstructStateService<ESESnmpCollectionID, ESESnmpCollectionDescriptor, IDomainAwareConstruct<ESESnmpCollectionID, ESESnmpCollectionDescriptor>> 
{

}
