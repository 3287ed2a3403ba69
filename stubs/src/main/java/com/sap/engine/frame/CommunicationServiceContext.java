/*
 * Stand-in for the SAP NetWeaver service framework's context of a communication service
 * (com.sap.engine.frame.CommunicationServiceContext). No member of it is called by the project.
 */
package com.sap.engine.frame;

public interface CommunicationServiceContext {
}
