/*
 * Stand-in for WebSphere's custom service interface (com.ibm.websphere.runtime.CustomService):
 * a class named in the server configuration that the server initializes at start, with the
 * entry's parameters, and shuts down at stop.
 */
package com.ibm.websphere.runtime;

import java.util.Properties;

public interface CustomService {

	void initialize(Properties configProperties) throws Exception;

	void shutdown() throws Exception;
}
