/*
 * Stand-in for the SAP NetWeaver service framework's communication service entry
 * (com.sap.engine.frame.CommunicationServiceFrame): the server starts it with its context and stops it.
 */
package com.sap.engine.frame;

public interface CommunicationServiceFrame {

	void start(CommunicationServiceContext serviceContext) throws ServiceException;

	void stop();
}
