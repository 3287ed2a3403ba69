/*
 * Stand-in for the JBoss (4.x) MBean server lookup (org.jboss.mx.util.MBeanServerLocator): finds the
 * server's MBean server, the one whose default domain is "jboss"; where none is registered (a JVM
 * that is no JBoss server), the platform MBean server stands in for it.
 */
package org.jboss.mx.util;

import java.lang.management.ManagementFactory;
import java.util.Iterator;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

public final class MBeanServerLocator {

	private MBeanServerLocator() {
	}

	public static MBeanServer locateJBoss() {
		for (Iterator i = MBeanServerFactory.findMBeanServer(null).iterator(); i.hasNext();) {
			MBeanServer server = (MBeanServer) i.next();
			if ("jboss".equals(server.getDefaultDomain())) {
				return server;
			}
		}
		return ManagementFactory.getPlatformMBeanServer();
	}
}
