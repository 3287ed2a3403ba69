package com.dorratra.introscope.agent.jmx;

import com.dorratra.introscope.agent.IAgent;

import javax.management.MBeanServer;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * An <code>IMBeanServerLocator</code> that uses JNDI to
 * find an <code>MBeanServer</code> under the <code>jmx</code>
 * JNDI name.
 *
 */
public final class JNDIMBeanServerLocator implements IMBeanServerLocator {

    /**
     * JNDI name to lookup.
     */
    private static final String JMX = "jmx";

    /**
     * The wired agent.
     */
    private final IAgent fAgent;

    /**
     * Our single cached <code>MBeanServer</code> instance.
     */
    private MBeanServer fMBeanServer;

    /**
     * Constructs a JNDI-based <code>MBeanServer</code> locator using /
     * logging via the given <code>IAgent</code>.
     * 
     * @param agent
     *            The <code>IAgent</code> to use when logging error
     *            conditions.
     */
    public JNDIMBeanServerLocator(final IAgent agent) {

        fAgent = agent;
    }

    /**
     * @see com.dorratra.introscope.agent.jmx.IMBeanServerLocator#IMBeanServerLocator_locate()
     */
    public MBeanServer[] IMBeanServerLocator_locate() {

        // Only a successful lookup is cached. After a NamingException the field stays null, so
        // every later call retries the JNDI lookup.
        if (fMBeanServer != null) {

            // A fresh one-element array on each call, so callers cannot replace the cached server
            // through the returned array.
            return new MBeanServer[] { fMBeanServer };
        }

        try {

            InitialContext initCtx = new InitialContext();
            fMBeanServer = (MBeanServer) initCtx.lookup(JMX);
            return new MBeanServer[] { fMBeanServer };
        } catch (NamingException ex) {

            fAgent
                    .IAgent_getModuleFeedback()
                    .debug(
                            "Failed to lookup MBeanServer instance via JNDI." +
                            "  Ensure \"jmx\" and \"tc~jmx\" components have been deployed: " +
                            ex.toString());
            // An empty array, not null, tells callers no server was found.
            return new MBeanServer[0];
        }
    }
}
