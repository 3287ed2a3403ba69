package com.dorratra.introscope.spec.server.beans.dashboard;

import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.XMLException;
import com.dorratra.introscope.spec.server.beans.IConstructStateService;
import com.dorratra.introscope.spec.server.beans.IDomainAwareConstruct;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.descriptor.ESEDashboardDescriptor;
import com.dorratra.introscope.spec.server.id.ESEDashboardID;
import com.dorratra.isengard.messageprimitives.ConnectionException;

/**
 * Inherits construct state operations keyed by ESEDashboardID and ESEDashboardDescriptor. Unlike
 * IDomainService, the construct type here is the generic IDomainAwareConstruct rather than a
 * concrete class. The dashboard XML is returned as raw bytes, not as a String.
 */
public interface IDashboardService extends IConstructStateService<ESEDashboardID, ESEDashboardDescriptor, IDomainAwareConstruct<ESEDashboardID, ESEDashboardDescriptor>> {
    /**
     * Get the dashboard xml for a given dashboard descriptor
     * 
     * @param aToken
     *            The session token
     * @param aDashboard
     *            The dashboard id
     * @return The XML for the dashboard
     * @throws ConnectionException
     *             If the connection is invalid
     * @throws ConstructNotFoundException
     *             If the dashboard id is invalid
     * @throws IllegalSessionException
     *             If the session is invalid
     * @throws XMLException
     *             If the XML just couldn't be delivered
     */
    byte[] getDashboardXml(SessionToken aToken, ESEDashboardID aDashboard) throws ConnectionException, ConstructNotFoundException, IllegalSessionException,
            XMLException;
}
