package com.dorratra.introscope.api.weblogic;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.jmx.JMXDelegatingService;
import com.dorratra.introscope.agent.service.ServiceAdministrator;
import com.dorratra.introscope.agent.transactiontrace.weblogic.WeblogicPlatformCrossProcessDataHelper;
import com.dorratra.introscope.agent.transformer.dynamic.AInstrumentationHelper;
import com.dorratra.introscope.agent.webappsupport.weblogic.WebLogicAgentNamer;
import com.dorratra.introscope.agent.wldf.WLDFDelegatingService;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Method;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.Hashtable;

/**
 * This class provides the "startup class" for use with the weblogic.StartupClass param.
 * <p>
 */
public final class IntroscopeStartupClassHelper {

    /**
     * Returned on every normal path, including the early return when another startup instance has
     * already run, so the caller gets the same status string either way.
     */
    private static final String kIntroscopeStartupClassStarted = "Introscope Auto Agent Naming and JMX Support have been initiated";

    /**
     * Starts agent naming, the JMX and WLDF services and, if configured,
     * cross-JVM tracing.
     */
    public String startup(   String name,
                             Hashtable hashtable
                         )
                         throws Exception {

        final IAgent agent = AgentShim.getAgentShim().IAgentShim_getAgent();
        final IModuleFeedbackChannel feedbackChannel = agent.IAgent_getModuleFeedback();
        if (AInstrumentationHelper.setAndGetStartupServiceCalled(true)) {
            if (feedbackChannel.isDebugEnabled()) {
                agent.IAgent_getModuleFeedback().debug(
                    "Another instance of IntroscopeStartupClass is already running !!!");
            }
            return kIntroscopeStartupClassStarted;
        }
        final IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();

        // Work on a copy of this config, so the caller's table is not modified.
        final Hashtable workHashtable = hashtable == null ? new Hashtable() : (Hashtable) hashtable.clone();

        // Remember the executing Application Server Login Credentials
        // so later we can perform the JMX queries "As Subject"
        recordCredentials( workHashtable, feedback );

        // The agent naming callback is installed synchronously, before the JMX and WLDF services
        // below start asynchronously.
        final WebLogicAgentNamer agentNamer = new WebLogicAgentNamer(agent);
        agentNamer.setAgentNamingCallback();

        final ServiceAdministrator serviceAdministrator = agent.IAgent_getServiceAdministrator();
        // Both services get the same work table, so the credential keys added by recordCredentials
        // reach JMX and WLDF alike. The table is filled before these calls because registration is
        // asynchronous.
        serviceAdministrator.registerServiceAsync(agent, "JMX",  new JMXDelegatingService(), workHashtable);
        serviceAdministrator.registerServiceAsync(agent, "WLDF", new WLDFDelegatingService(), workHashtable);

        // Enable Cross JVM TT if it is enabled
        final boolean enableCrossJVMTracing = agent.IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.weblogic.crossjvm");

        try {
            if (enableCrossJVMTracing) {
                // The class is looked up by name, so this code compiles and loads without WebLogic
                // classes. A ClassNotFoundException goes to the catch below, and startup continues
                // without cross-JVM support.
                Class traceClass = Class.forName("weblogic.trace.Trace");

                agent.addCrossProcessDataHelper(new WeblogicPlatformCrossProcessDataHelper(traceClass));
                feedback.info("Cross-JVM tracing has been enabled");
            } else {
                feedback.info("Cross-JVM tracing has been disabled");
            }

        } catch (ClassNotFoundException e) {
            //ignore exception - it means we need no cross process support (generally in non weblogic)
            try {
                // A failure while logging is swallowed so startup still returns its status.
                // ThreadDeath is rethrown so that stopping the thread still takes effect.
                feedback.info("No cross-JVM tracing is configured");
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable e1) {
                //ignore
            }

        }

        return kIntroscopeStartupClassStarted;
    } //end startup


    /**
     * Puts the current WebLogic security subject into ht, together with the class and method name
     * used to run as that subject, for the JMX and WLDF services. If Security or getCurrentSubject
     * cannot be found or called, this is logged at debug level and ht is left unchanged.
     */
    private void recordCredentials( Hashtable ht, final IModuleFeedbackChannel feedback ) {
        Class securityClass = null;
        try {
             securityClass = Class.forName("weblogic.security.Security");
        } catch( Throwable t ) {
            feedback.debug( "Unable to determine credentials, caught Throwable " +
                            "getting class weblogic.security.Security: ",
                            t);
            return;
        }

        Object curSubject;
        try {
            Method getCurrentSubject = securityClass.getMethod( "getCurrentSubject", null );
            // getCurrentSubject is static, so the target is null, and the null argument list means
            // it takes no parameters.
            curSubject = getCurrentSubject.invoke(null,null);
        } catch( Exception e ) {
            feedback.debug( "Unable to determine credentials, caught Exception " +
                            "invoking getCurrentSubject(): ",
                            e );
            return;
        }

        // Hashtable rejects null values, so a null subject adds no keys at all and the services
        // run without a run-as subject.
        if( curSubject != null ) {
            // the subject we use to RunAs
            ht.put( "com.dorratra.introscope.jmx.securitysubject", curSubject );
            // The name of the WebLogic class used to perform "runAs"
            ht.put( "com.dorratra.introscope.jmx.security.classname", "weblogic.security.Security" );
            // The method to call on this weblogic class to perform the runAs
            ht.put( "com.dorratra.introscope.jmx.priveleged.methodname", "runAs" );
            // The current security context is put into the ht, so that the
            // services started asynchronously know of any security isolation.

            final AccessControlContext ctx = AccessController.getContext();
            // Stored only when non-null, for the same Hashtable null-value rule.
            if( ctx != null ) {
                ht.put( "com.dorratra.introscope.jmx.accesscontroller", ctx );
            }

            // Also the subject we use to RunAs WLDF.
            ht.put( "com.dorratra.introscope.wldf.securitysubject", curSubject );

             feedback.debug("Running as subject = -->" + curSubject + "<--" );
        } else {
            feedback.debug( "Found null subject." );
        }

    }
}
