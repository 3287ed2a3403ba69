/*
 * Stand-in for the SAP J2EE engine's initial context factory (com.sap.engine.services.jndi.InitialContextFactoryImpl),
 * the naming context that code running in the engine gets: it names the engine's MBean server ("jmx"), here the
 * JDK's platform MBean server. It works as the WebLogic stand-in's context does, under the engine's name.
 */
package com.sap.engine.services.jndi;

import weblogic.jndi.WLInitialContextFactory;

public class InitialContextFactoryImpl extends WLInitialContextFactory {

	public InitialContextFactoryImpl() {
		super("jmx");
	}
}
