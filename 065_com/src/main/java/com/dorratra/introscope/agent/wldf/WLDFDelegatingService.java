package com.dorratra.introscope.agent.wldf;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.webappsupport.AWebAppSupportReflectionDelegatingService;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.wilyassert.Assertion;

/**
 * Delegating service for the WebLogic Diagnostics Framework service.
 * Kick-starts it instantiation only after the WLDF implementation is ready to
 * be defined/loaded, which we determine via delegate load attempts.
 */
public final class WLDFDelegatingService extends AWebAppSupportReflectionDelegatingService {
    /**
     * We don't add anything to the default constructor, but Java demands we
     * define this to super().
     */
    public WLDFDelegatingService() {
        // Names the service "WLDF" and gives the implementation class only by name, so it is
        // resolved through this class's own loader rather than linked at compile time.
        super("WLDF", "com.dorratra.introscope.agent.wldf.WLDFService", WLDFDelegatingService.class.getClassLoader());
    }
    
    /** {@inheritDoc} */
    protected boolean doShouldAttemptDelegateLoad(IAgent agent)
    {
        boolean result = false;
        	
        // The delegate is worth loading only when every one of these classes resolves; a single
        // missing class ends the check.
        String[] kJMXClassNames = {
        		"javax.management.ObjectName",
        		"javax.management.MBeanServer",
        		"javax.management.MBeanServerFactory",
        		"weblogic.management.runtime.WLDFDataAccessRuntimeMBean"
        };
        
        IndexedProperties props = agent.IAgent_getIndexedProperties();
        Assertion.wilyAssert(props != null);
        // With this property off, nothing is logged and the method returns false.
        boolean wldfOn = props.getBooleanProperty("introscope.agent.wldf.enable");
        if(wldfOn) {
            try {
                agent.IAgent_getModuleFeedback().info(
                    agent
                        .IAgent_getStringLocalizer()
                        .IStringLocalizer_getLocalizedString("Agent_WLDF_Activating_WLDF_Message"));
            	for (int i=0; i<kJMXClassNames.length; i++)
                {
                	Assertion.wilyAssert(kJMXClassNames[i] != null);
                	Class.forName(kJMXClassNames[i]);
                }
            	// Reached only after all four classes loaded. Any Throwable, including linkage
            	// errors, is reported instead and leaves the result false.
            	result = true;
           }
            catch (Throwable t)
            {
            	reportFailure(agent, t);
            }
        }
        return result;
    }

    /** {@inheritDoc} */
    protected void doHandleDelegateLoadException(IAgent theAgent, Throwable t)
    {
    	reportFailure(theAgent, t);
    }
    
    /** Helper method to report a failure to start the plug-in */
    private void reportFailure(IAgent theAgent, Throwable t)
    {
    	theAgent.IAgent_safeReportError(
				theAgent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString(
						"Agent_WLDF_Failed_To_Activate_WLDF_Message"),
				t);
    }
}
