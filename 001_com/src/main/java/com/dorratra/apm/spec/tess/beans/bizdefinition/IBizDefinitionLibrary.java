package com.dorratra.apm.spec.tess.beans.bizdefinition;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * The server's library of business definitions.
 */
public interface IBizDefinitionLibrary extends IMessageService {

	/**
	 * The transaction components (with their identifying parameters) that match all the filters.
	 */
	TransactionComponent[] findComprehensiveTransactionComponents(SearchFilter[] filters) throws ConnectionException;
}
