/*
 * Stand-in for the SAP NetWeaver service framework's context of an application service
 * (com.sap.engine.frame.ApplicationServiceContext). No member of it is called by the project.
 */
package com.sap.engine.frame;

public interface ApplicationServiceContext {
}
