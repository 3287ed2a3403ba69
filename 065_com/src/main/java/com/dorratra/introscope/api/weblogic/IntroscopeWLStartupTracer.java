package com.dorratra.introscope.api.weblogic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.extension.JarExtension;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.util.Hashtable;

/**
 * This class provides the "startup class" as a tracer for WebLogic.
 * Its sole function is to launch the IntroscopeStartupClassHelper in the context of the weblogic jvm.
 * <p>
 */
public class IntroscopeWLStartupTracer extends ASingleInstanceTracerFactory {

    protected final Module module;
    protected final IModuleFeedbackChannel logger;

    private volatile IAgent agent   = null;
    private ReentrancyLevel reentrancyLevel = calculateReentrancyLevel( ReentrancyLevel.kNone );

    /**
     * Constructor
     * => A single instance tracer factory
     */
    public IntroscopeWLStartupTracer(   IAgent agent,
    								  AttributeListing attributeListing,
                                      ProbeIdentification probeIdentification,
                                      Object sample ) {
        super(agent, attributeListing, probeIdentification, sample);

        /**
         * Initialize feedback variables, first
         */
        this.agent  = agent;
        module      = new Module( this.getClass().getName() );
        logger      = agent.IAgent_getModuleFeedback();
    }

    /**
     * Nothing happens on the startTrace event.
     */
    public void ITracer_startTrace(   int eventId
                                    , InvocationData data ) {
    	// no op
    }

    /**
     * Runs the startup helper on the finishTrace event.
     */
    public void ITracer_finishTrace(   int eventId
                                    , InvocationData invocationData ) {

        // Set the correct classloader (The one on the invocation).
        final JarExtension.AllPermissionsClassLoader cl = (JarExtension.AllPermissionsClassLoader)(this.getClass().getClassLoader());
        // The cast throws ClassCastException unless this class was loaded by an
        // AllPermissionsClassLoader. The helper gets an empty Hashtable, so any credentials come
        // only from recordCredentials reading the current subject.
        cl.setHelperClassLoader (invocationData.getInvocationObject().getClass().getClassLoader());

        // Launch the whole agent thing in weblogic
        try {
        	(new IntroscopeStartupClassHelper()).startup("Weblogic Startup", new Hashtable());
        } catch (ThreadDeath td) {
            logger.error( module , "ThreadDeath occured while running WeblogicStartupTracer ",  td);
        } catch (Throwable t) {
            // A failure is logged and not rethrown, so startup problems do not escape into the
            // instrumented method's caller.
            logger.error( module , "Exception occured while running WeblogicStartupTracer ",  t);
        }
    }

    /**
     * This factory is never shut off.
     */
    public boolean ITracerFactory_isShutoff() {
    	// Returning false keeps this tracer active, so finishTrace runs each time the probe fires.
    	return false;
    }

    /**
     * Return my reentracy level.
     */
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
    	return reentrancyLevel;
    }

}
