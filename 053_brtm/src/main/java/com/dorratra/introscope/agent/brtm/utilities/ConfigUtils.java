/*
 * Keeps the Browser Agent's hot-reloadable switch for response cookie decoration in static state.
 * initializeProperties must run first: it stores the agent and feedback channel, then registers
 * the property with the agent's configuration manager. Each later set() on that property updates
 * the flag that enableCookie() returns and logs the change. When sustainability metrics are on,
 * set() also records 1 or 0 in an integer counter.
 */
package com.dorratra.introscope.agent.brtm.utilities;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.BTThreadLocalAdministrator;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;

public class ConfigUtils {

	private static final Module BA_MODULE = new Module("BrowserAgent");

	private static IAgent agent;
	private static IModuleFeedbackChannel feedback;
	
	private static String COOKIE_ENABLED_PROPERTY = "introscope.agent.browseragent.response.decoration.cookie.enabled";
	
	/**
	 * Starts as true, so enableCookie() reports enabled before any set() arrives.
	 */
	private static boolean enableCookieFlag = true;
	
	public static void initializeProperties(IAgent agent_, IModuleFeedbackChannel feedbackChannel) {
		// Assigned before the property is registered, because set() reads this static agent rather
		// than the constructor argument.
		agent = agent_;
		feedback = feedbackChannel;
				
		// Create configuration property for enabling/disabling cookie decoration
		agent.IAgent_getConfigurationManager().add(new BACookieEnabledProperty(agent), true);
	}

	/**
     * hot property enabling/disabling response cookie decoration for the Browser Agent
     */
    static final class BACookieEnabledProperty extends BooleanConfigurationProperty {

        private BACookieEnabledProperty(IAgent agent) {
            super(COOKIE_ENABLED_PROPERTY, 
            	  Boolean.valueOf(true), 
            	  "Enables/Disables Response Cookie Decoration for Browser Agent", 
            	  true, 
            	  false,
            	  agent.IAgent_getModuleFeedback(), 
            	  BA_MODULE, 
            	  agent.IAgent_getStringLocalizer());
        }

        @Override
        public void set(Object object) {
            // The cast assumes the configuration manager hands over a Boolean.
            enableCookieFlag = ((Boolean) object).booleanValue();
            boolean sustainabilityMetricsOn = BTThreadLocalAdministrator.getInstance().isSustainabilityMetricEnabled();

        	// The metric path is prefixed to the full property name, giving one counter per
        	// property.
        	String hostWidgetKey = "Agent Stats|Sustainability|Browser Agent Business Transaction:" + COOKIE_ENABLED_PROPERTY;

        	if (enableCookieFlag) {
	            // The counter is written only while sustainability metrics are on, and is set to 1
	            // for enabled.
	            if (sustainabilityMetricsOn) {
	                agent.IAgent_getDataAccumulatorFactory()
	                        .safeGetIntegerFluctuatingCounterDataAccumulator(hostWidgetKey)
	                        .IIntegerCounterDataAccumulator_setValue(1);
	            }
	            agent.IAgent_getModuleFeedback().info(BA_MODULE, "Response Cookie Decoration is enabled");
        	}
            else {
    	        // Same counter as above, set to 0 when decoration is turned off.
    	        if (sustainabilityMetricsOn) {
    	            agent.IAgent_getDataAccumulatorFactory()
    	                    .safeGetIntegerFluctuatingCounterDataAccumulator(hostWidgetKey)
    	                    .IIntegerCounterDataAccumulator_setValue(0);
    	        }
            	agent.IAgent_getModuleFeedback().info(BA_MODULE, "Response Cookie Decoration is disabled");
           }
        }
    }

    public static boolean enableCookie() {
    	return enableCookieFlag;
    }
}
