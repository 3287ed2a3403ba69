/*
 * Stand-in for WebSphere's admin service (com.ibm.websphere.management.AdminService), the
 * server's MBean access point. Only the members the project calls.
 */
package com.ibm.websphere.management;

import javax.management.InstanceNotFoundException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public interface AdminService {

	/**
	 * Adds a listener to every MBean matching the name (a pattern allowed), also to matching
	 * MBeans registered later.
	 */
	void addNotificationListenerExtended(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback)
		throws InstanceNotFoundException;

	/**
	 * @return the name of the cell the server belongs to
	 */
	String getCellName();

	/**
	 * @return the name of the server process
	 */
	String getProcessName();
}
