package com.dorratra.introscope.api.websphere;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.extension.JarExtension;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.PropertiesUtils;

import java.util.Properties;

/**
 * This class provides the startup as a tracer for WebSphere.
 * Its sole function is to launch the IntroscopeCustomService in the context of the WebSphere jvm.
 * <p>
 */
public class WASStartupTracer extends ASingleInstanceTracerFactory {

    protected final Module module;
    protected final IModuleFeedbackChannel logger;

    private volatile IAgent agent   = null;
    private ReentrancyLevel reentrancyLevel = calculateReentrancyLevel( ReentrancyLevel.kNone );

    /**
     * Constructor
     * => A single instance tracer factory
     */
    public WASStartupTracer(   IAgent agent,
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
     * Initializes the IntroscopeCustomService on the finishTrace event,
     * using the configured JMX credentials.
     */
    public void ITracer_finishTrace(   int eventId
                                    , InvocationData invocationData ) {

        // Set the correct classloader (The one on the invocation).
        final JarExtension.AllPermissionsClassLoader cl = (JarExtension.AllPermissionsClassLoader)(this.getClass().getClassLoader());
        // The cast throws ClassCastException unless this class was loaded by an
        // AllPermissionsClassLoader. The instrumented object's loader is installed as the helper
        // loader.
        cl.setHelperClassLoader (invocationData.getInvocationObject().getClass().getClassLoader());
        
        // get jmx properties, possibly with username and password
        String userName = (String)agent.IAgent_getIndexedProperties().get( "introscope.agent.jmx.username" );
        String password = (String)agent.IAgent_getIndexedProperties().get( "introscope.agent.jmx.password" );
        // Only a non-blank password is decrypted. A blank or null one passes through unchanged and
        // is then rejected by isValidString.
        if (password != null && password.trim().length() != 0) {
            // the configured password is stored encrypted
            password = PropertiesUtils.decryptPassword(password);
        }
        Properties properties = new Properties();
        // Both values must be non-blank, otherwise neither key is set and the custom service gets
        // no JMX login subject.
        if (isValidString(userName) && isValidString(password)) {
        	properties.put("jmxusername", userName);
        	properties.put("jmxpassword", password);
        }
        // Launch the whole agent thing in WebSphere
        try {
            (new IntroscopeCustomService()).initialize(properties);
        } catch (ThreadDeath td) {
            logger.error( module , "ThreadDeath occured while running WASStartupTracer ",  td);
        } catch (Throwable t) {
            // A failure is logged and not rethrown, so it does not escape into the instrumented
            // method's caller.
            logger.error( module , "Exception occured while running WASStartupTracer ",  t);
        }
    }

    /**
     * This factory is never shut off.
     */
    public boolean ITracerFactory_isShutoff() {
    	return false;
    }

    /**
     * Return my reentracy level.
     */
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
    	return reentrancyLevel;
    }

    private static boolean isValidString (String input) {
		// A string is valid only if it is non-null and has a non-whitespace character. For
		// example, "  " and "" are both invalid.
		if (input == null || input.trim().length() == 0) {
			return false;
		}
		return true;
    }
     
}
