/*
 * Specializes the construct state service contract to calculators by fixing its type parameters to
 * ESECalculatorID, ESECalculatorDescriptor and a domain-aware construct over those two, and adds
 * one agent name lookup.
 */
package com.dorratra.introscope.spec.server.beans.calculator;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.beans.IConstructStateService;
import com.dorratra.introscope.spec.server.beans.IDomainAwareConstruct;
import com.dorratra.introscope.spec.server.descriptor.ESECalculatorDescriptor;
import com.dorratra.introscope.spec.server.id.ESECalculatorID;
import com.dorratra.isengard.messageprimitives.ConnectionException;

/**
 * This interface is used to expose CalculatorService functionality.
 */
public interface ICalculatorService extends IConstructStateService<ESECalculatorID, ESECalculatorDescriptor, IDomainAwareConstruct<ESECalculatorID, ESECalculatorDescriptor>>
{
    /**
     * Callers must handle ConnectionException, which this lookup declares for connection failures.
     */
    public AgentName getSuperDomainVirtualAgentName() throws ConnectionException;
}
