/*
 * Stand-in for WebLogic's startup class interface (weblogic.common.T3StartupDef): a class named by
 * the server's startup class setting; the server hands it its services, then calls startup with
 * the configured name and arguments.
 */
package weblogic.common;

import java.util.Hashtable;

public interface T3StartupDef {

	void setServices(T3ServicesDef services);

	String startup(String name, Hashtable args) throws Exception;
}
