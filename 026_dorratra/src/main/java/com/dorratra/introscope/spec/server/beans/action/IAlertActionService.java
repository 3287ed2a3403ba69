package com.dorratra.introscope.spec.server.beans.action;

import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.ESEPermissionException;
import com.dorratra.introscope.spec.server.beans.IConstructStateService;
import com.dorratra.introscope.spec.server.beans.IDomainAwareConstruct;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.descriptor.AAlertActionDescriptor;
import com.dorratra.introscope.spec.server.id.ESEAlertActionID;
import com.dorratra.isengard.messageprimitives.ConnectionException;

/**
 * Service interface to Alert Actions.
 *
 */
public  interface IAlertActionService
	extends IConstructStateService < ESEAlertActionID , AAlertActionDescriptor , IDomainAwareConstruct < ESEAlertActionID , AAlertActionDescriptor > >
{
	/**
	 * Sends a test alert of a particular alert action to that alert action
	 */
	public void testAlertActionImmediately(
			SessionToken token,
			ESEAlertActionID alertActionID)
	
		throws ConnectionException,
			ConstructNotFoundException,
			ESEPermissionException, 
			IllegalSessionException;
}
