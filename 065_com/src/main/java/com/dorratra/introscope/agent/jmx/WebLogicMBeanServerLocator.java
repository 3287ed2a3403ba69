/*
 * Supplies at most one WebLogic MBeanServer to callers of IMBeanServerLocator_locate, and only
 * after a startup delay. The delay is read from the agent properties in milliseconds and defaults
 * to one minute. Callers get an empty array, never null, in three cases: before that time, when no
 * lookup succeeds, and when an exception escapes the lookups.
 */
package com.dorratra.introscope.agent.jmx;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.webappsupport.weblogic.WebLogicMBeanHelper;

import javax.management.MBeanServer;

/**
 * Locates the MBeanServer of a WebLogic server, trying WebLogic 9, then 7/8, then 6.1.
 */
public class WebLogicMBeanServerLocator implements IMBeanServerLocator {

    public static final String kDelayConfigProperty = "introscope.agent.jmx.weblogic.startup.poll.delay"; //$NON-NLS-1$

    public static final int kDelayConfigPropertyDefault = 60000; // the default delay of 1 minute

    private final long fStartPollingTime;

    public WebLogicMBeanServerLocator(IAgent agent) {
        // Get an initial delay (in milliseconds) before polling starts
        int delay = agent.IAgent_getIndexedProperties().safeGetIntProperty(kDelayConfigProperty, kDelayConfigPropertyDefault,
                agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
        // The start time is fixed once at construction. Built at time T with the default, polls
        // return nothing until T + 60000 ms. A negative configured delay puts the start in the
        // past, so polling begins at once.
        fStartPollingTime = System.currentTimeMillis() + delay;
    }

    public MBeanServer locateWebLogicMBeanServer() {
        MBeanServer mbs = WebLogicMBeanHelper.getWebLogic9MBeanServer();
        if (mbs == null) {
            mbs = WebLogicMBeanHelper.getWebLogic7Or8MBeanServer();
            if (mbs == null) {
                mbs = WebLogicMBeanHelper.getWebLogic61MBeanServer();
            }
        }
        return mbs;
    }

    public MBeanServer[] IMBeanServerLocator_locate() {
        try {
            // The comparison is strict, so polling proceeds at exactly the start time.
            if (fStartPollingTime > System.currentTimeMillis()) {
                return new MBeanServer[0];
            }
            MBeanServer s = locateWebLogicMBeanServer();
            if (s == null)
                return new MBeanServer[0];
            MBeanServer[] result = new MBeanServer[1];
            result[0] = s;
            return result;
        } catch (Exception e) {
            // In case something evil has been thrown.
            return new MBeanServer[0];
        }
    }
}
