package com.dorratra.introscope.api.jboss;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.jmx.JMXDelegatingService;
import com.dorratra.introscope.agent.service.ServiceAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.IClassLoaderVerifier;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationService;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.agent.webappsupport.jboss.JBossAgentNamer;

import java.util.HashMap;

import org.jboss.system.ServiceMBeanSupport;

/**
 * (INSTRUMENTATION APIs WARNING: changes to this class may be overwritten).
 * A Java Management Extensions (JMX) MBean implementation that extends
 * ServiceMBeanSupport.
 */
public class IntroscopeCustomService
    extends ServiceMBeanSupport
    implements IntroscopeCustomServiceMBean {

    /** Default constructor. */
    public IntroscopeCustomService() {
    }
    
    public String getName() {
        return "Introscope Service for JBoss";
    }
        
    /** Upon starting, set the JBoss agent naming callback and register the JMX service
     * with the Agent, then add our custom ClassLoader verifier to the dynamic
     * instrumentation transformer.
     */
    public void startService() throws Exception {
        IAgent agent = AgentShim.getAgentShim().IAgentShim_getAgent();
        // set the agent naming callback method to JBossAgentNamer
        JBossAgentNamer agentNamer = new JBossAgentNamer(agent);
        // The naming callback is set before any service registration below.
        agentNamer.setAgentNamingCallback();
        
        ServiceAdministrator serviceAdministrator = agent.IAgent_getServiceAdministrator();
        
        // Registers JMX with an empty parameter map, so no customizer is supplied on JBoss.
        serviceAdministrator.registerServiceAsync(agent, "JMX", new JMXDelegatingService(), new HashMap());
        
        boolean isJava15OrBelow = false;
        // The specification version is compared as an exact string, so only "1.4" and "1.5" match.
        // "1.6" or a null property leave the flag false.
        String javaVersion = System.getProperty(kJavaVersionProperty);
        
        agent.IAgent_getModuleFeedback().debug("java.specification.version="+javaVersion);
        
        if(javaVersion != null) {
            isJava15OrBelow =  javaVersion.equals(kJavaVersionPropertyValue15) || javaVersion.equals(kJavaVersionPropertyValue14);
        }
        if(isJava15OrBelow) {
            IDynamicInstrumentationTransformer dynamicInstrumentationTransformer = agent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer();
            if(dynamicInstrumentationTransformer != null){
            	IDynamicInstrumentationService dynamicInstrumentationService = dynamicInstrumentationTransformer.getDynamicInstrumentationService();
            	if(dynamicInstrumentationService != null){
            		// Only on 1.4 or 1.5 is the dynamic instrumentation service reset to
            		// not-initialized. A missing transformer or service skips this without error.
            		dynamicInstrumentationService.setNotInitialized();
            	}
            }
           
        }
        // The verifier is added on every Java version, but only when a dynamic instrumentation
        // transformer exists.
        IClassLoaderVerifier classLoaderVerifierObj = new JBossClassLoaderVerifier();
        IDynamicInstrumentationTransformer dynamicInstrumentationTransformer = agent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer();
        if(dynamicInstrumentationTransformer != null){
        	dynamicInstrumentationTransformer.addClassloaderVerifier( classLoaderVerifierObj );
        }
    }
    
    public void stopService() throws Exception {
        // This method is called when the service is stopped
        // Usually you would add code for closing resources used by the service or
        // unregistering listeners created by the service.
    }
    
    /**
     * Verify the ClassLoaders that are added to the transformer.
     *
     */
    public static class JBossClassLoaderVerifier implements IClassLoaderVerifier {

        public boolean verify(ClassLoader classLoader) {
            try {
                // A null loader, or any loader whose class name lacks "WebAppClassLoader", is
                // accepted without further checks.
                if (classLoader == null || classLoader.getClass().getName().indexOf("WebAppClassLoader") < 0) {
                    return true;
                }
                // A web app loader is accepted only if its toString text contains "INF".
                boolean isOk = classLoader.toString().indexOf("INF") >= 0;
                if (!isOk) {
                	return false;
                }
                return true;
            } catch(Throwable e) {
                // Any failure, such as a throwing toString, rejects the loader.
                return false;
            }
        }
    }
    private static final String kJavaVersionPropertyValue14 = "1.4";
    private static final String kJavaVersionPropertyValue15 = "1.5";
    private static final String kJavaVersionProperty        = "java.specification.version";
}
