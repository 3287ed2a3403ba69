package com.dorratra.introscope.agent.jmx;

import java.util.ArrayList;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

/**
 * An <code>IMBeanServerLocator</code> that finds the <code>MBeanServer</code>s
 * created through the standard <code>MBeanServerFactory</code> in this JVM,
 * the platform one among them once it exists.
 */
public final class StandardMBeanServerLocator implements IMBeanServerLocator {

    /**
     * @see com.dorratra.introscope.agent.jmx.IMBeanServerLocator#IMBeanServerLocator_locate()
     */
    public MBeanServer[] IMBeanServerLocator_locate() {

        // A new array on each call: servers created or released since the last call are seen.
        ArrayList servers = MBeanServerFactory.findMBeanServer(null);
        return (MBeanServer[]) servers.toArray(new MBeanServer[servers.size()]);
    }
}
