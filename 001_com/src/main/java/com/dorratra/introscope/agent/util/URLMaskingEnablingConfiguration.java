/*
 * Holds the on/off flag for masking the URL trace parameter on frontend traces and keeps it in
 * step with a hot configuration property. init stores the agent and, on its first call only,
 * registers a boolean property with the agent's configuration manager, defaulting to false. The
 * property's set override writes each new value into the static flag that isEnabled returns, and
 * before any set call the flag is false.
 */
package com.dorratra.introscope.agent.util;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;

public class URLMaskingEnablingConfiguration
{
	/**
	 * Replaced on every init call, but only the agent from the first call is used for
	 * registration.
	 */
	private static IAgent fAgent;
	
	private static boolean initialized = false;
	
	private static boolean propValue;

	public final static String kFrontendTraceURLMaskingHotPropertyKey = "introscope.agent.trace.frontend.urlmasking.enabled";
	
	public final static boolean kFrontendTraceURLMaskingHotPropertyDefaultValue = false;
	
	public final static String kNormalizedURLTraceParamKey = "Normalized URL";
	
	public final static String kURLTraceParamKey = "URL";
	
	public static boolean isEnabled()
	{
		return propValue;
	}
	
	public static void setPropValue(boolean newPropValue)
	{
		propValue = newPropValue;
	}
		
	public static void init(IAgent agent)
	{
		fAgent = agent;
		if(!initialized) {
			initialize();
			initialized = true;
		}
	}
	
	private static void initialize()
	{
		ConfigurationManager configManager = fAgent.IAgent_getConfigurationManager();				

		BooleanConfigurationProperty frontendTraceURLParamMaskingProperty = 
			new BooleanConfigurationProperty(	kFrontendTraceURLMaskingHotPropertyKey,
				Boolean.valueOf(kFrontendTraceURLMaskingHotPropertyDefaultValue),
                "Enabling property to mask Frontend URL trace parameter (based on URL normalization)",
                true, true, fAgent.IAgent_getModuleFeedback(), fAgent.IAgent_getModule(), fAgent.IAgent_getStringLocalizer())
                {
                    // The new value arrives as an Object and is cast to Boolean, so any other type
                    // throws ClassCastException.
                    public void set(Object newValue)
                    {
                        URLMaskingEnablingConfiguration.setPropValue( ((Boolean)newValue).booleanValue() );
                    }					
                };
		
		configManager.add(frontendTraceURLParamMaskingProperty, true);
	}
	
	
}
