/*
 * Keeps one process-wide flag that says whether frontend URL query trace parameters are masked,
 * and isEnabled reads it. init stores the agent and registers a hot boolean property with the
 * agent's configuration manager only on the first call. The property's set override writes each
 * new value into the static flag through setPropValue. Until a value arrives, the flag stays
 * false.
 */
package com.dorratra.introscope.agent.util;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;

/**
 * Utility configuration class.
 **/
public class URLQueryMaskingEnablingConfiguration
{
  private static IAgent fAgent;
  /**
   * Guards the registration so that repeated init calls do not add the property twice; later calls
   * still replace fAgent.
   */
  private static boolean initialized = false;
  private static boolean propValue = false;   // default value of the property is false.

  public static final String kFrontendTraceURLQueryMaskingHotPropertyKey = "introscope.agent.trace.frontend.urlquerymasking.enabled";
  public static final boolean kFrontendTraceURLQueryMaskingHotPropertyDefaultValue = false;
  public static final String kURLQueryMaskTraceParamValue = "**********";

  public URLQueryMaskingEnablingConfiguration()
  { 
  }
  
  public static boolean isEnabled()
  {
    return propValue;
  }
  
  /**
   * Set the Property Value
   * @param newPropValue
   */
  public static void setPropValue(boolean newPropValue)
  {
    propValue = newPropValue;
  }
  
  /**
   * This method prepares the enable/disable configuration
   * @param agent
   */
  public static void init(IAgent agent)
  {
    fAgent = agent;
    // The check and the assignment are not atomic, so concurrent first calls could each register
    // the property.
    if (!initialized)
    {
      initialize();
      initialized = true;
    }
  }

  /**
   * Internal method.
   * 
   * Registers the hot property with the configuration manager.
   */
  private static void initialize()
  {
    // fAgent must already be set, which init does just before this call.
    ConfigurationManager configManager = fAgent.IAgent_getConfigurationManager();

    BooleanConfigurationProperty frontendTraceURLQueryParamMaskingProperty = new BooleanConfigurationProperty(
        kFrontendTraceURLQueryMaskingHotPropertyKey, kFrontendTraceURLQueryMaskingHotPropertyDefaultValue,
        "Enabling property to mask Frontend URL Query trace parameter", true, true, fAgent.IAgent_getModuleFeedback(),
        fAgent.IAgent_getModule(), fAgent.IAgent_getStringLocalizer())
    {
      // The configuration manager pushes changes through this method; the cast expects a Boolean,
      // and any other type throws ClassCastException.
      public void set(Object newValue)
      {
        setPropValue(((Boolean) newValue).booleanValue());
      }
    };
    configManager.add(frontendTraceURLQueryParamMaskingProperty, true);
  }
}
