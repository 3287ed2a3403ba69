/*
 * Stand-in for the SAP NetWeaver service framework's application service entry
 * (com.sap.engine.frame.ApplicationServiceFrame): the server starts it with its context and stops it.
 */
package com.sap.engine.frame;

public interface ApplicationServiceFrame {

	void start(ApplicationServiceContext serviceContext) throws ServiceException;

	void stop();
}
