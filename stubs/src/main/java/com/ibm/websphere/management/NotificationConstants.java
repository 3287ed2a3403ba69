/*
 * Stand-in for WebSphere's notification types (com.ibm.websphere.management.NotificationConstants): the state
 * changes its server MBeans announce. Only the member the project reads.
 */
package com.ibm.websphere.management;

public class NotificationConstants {

	/** A J2EE managed object, such as the server, has started and runs. */
	public static final String TYPE_J2EE_STATE_RUNNING = "j2ee.state.running";
}
