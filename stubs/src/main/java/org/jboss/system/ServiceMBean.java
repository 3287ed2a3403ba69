/*
 * Stand-in for the JBoss (4.x/5.x) service MBean interface (org.jboss.system.ServiceMBean): the
 * management interface of a service deployed in a SAR; the server starts and stops it through JMX
 * and reads its State attribute.
 */
package org.jboss.system;

public interface ServiceMBean {

	int STOPPED = 0;
	int STOPPING = 1;
	int STARTING = 2;
	int STARTED = 3;
	int FAILED = 4;

	String getName();

	int getState();

	void start() throws Exception;

	void stop();
}
