package com.dorratra.apm.spec.tess.beans.bizdefinition;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * Registers callbacks that the server tells about changes of business definitions.
 */
public interface IBizDefinitionUpdatesRegistrationService extends IMessageService {

	/**
	 * @return the id of the registration
	 */
	String registerForComprehensiveTCUpdates(TransactionComponentUpdatesCallbackWrapper callback,
			SearchFilter[] filters) throws ConnectionException;

	/**
	 * Replaces the search filters of a registration.
	 */
	void updateTCSearchFilters(String registrationId, SearchFilter[] filters) throws ConnectionException;
}
