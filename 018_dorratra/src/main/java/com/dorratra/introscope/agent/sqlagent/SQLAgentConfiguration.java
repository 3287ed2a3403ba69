package com.dorratra.introscope.agent.sqlagent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.install.KIntroscopeConfigConstants;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.text.IStringLocalizer;

/**
 * Single shared configuration for the SQL agent tracers. Plain properties are read once when the
 * instance is built. The four toggle properties are registered with the configuration manager and
 * read on every call.
 */
public final class SQLAgentConfiguration
{
  //// fields ////
  private static SQLAgentConfiguration sInstance;
  /**
   * Shared by every toggle property below as its configuration context.
   */
  private static final Module fModule = new Module("SQLAgent Configuration");
  
  //// properties ////

  private final int fNormalizedMaxSQLLength;

  /**
   * These final values are fixed at construction. Changing the underlying properties afterwards
   * does not affect what the getters return.
   */
  private final boolean fParticipateInBlame;
  
  private final String fNormalizerName;
  private final int fNormalizerErrorCount;
  private final boolean fRunPredefinedScheme;
  
  private SQLAgentBooleanConfigurationProperty fbTurnOffMetrics;
  private SQLAgentBooleanConfigurationProperty fbOnlyARTMetric;
  private SQLAgentBooleanConfigurationProperty fbIncludeRawSQL;
  private SQLAgentBooleanConfigurationProperty fbTurnOffTraces;


 
  //// access ////
  
  public static synchronized SQLAgentConfiguration getInstance(IAgent agent)
  {
    // Synchronized so concurrent first callers build only one instance. Only the first agent
    // passed is used; later calls return the existing instance whatever agent they pass.
    if(sInstance == null)
      sInstance = new SQLAgentConfiguration(agent);
    return sInstance;
  }
  
  /**
   * Constructor.
   * @param agent    the agent whose properties supply the configuration.
   */
  private SQLAgentConfiguration (IAgent agent)
  {
    
    /////// normalized max sql length  
    fNormalizedMaxSQLLength = agent.IAgent_getIndexedProperties().safeGetIntProperty("introscope.agent.sqlagent.sql.maxlength", 990, agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
    // Defaults to 990. Each resolved value is logged at debug level so the effective setting can
    // be checked.
    agent.IAgent_getModuleFeedback().debug(agent.IAgent_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("SQLAgent_Configured_Max_SQL_Length", String.valueOf(fNormalizedMaxSQLLength)));

    /////// participate in blame
    fParticipateInBlame = agent.IAgent_getIndexedProperties().safeGetBooleanProperty("introscope.agent.sqlagent.useblame", true, agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
    agent.IAgent_getModuleFeedback().debug(agent.IAgent_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("SQLAgent_Configured_Blame_Participation", String.valueOf(fParticipateInBlame)));
   
    
    /////// get normalizer extension properties
    fNormalizerErrorCount = agent.IAgent_getIndexedProperties().safeGetPositiveIntProperty("introscope.agent.sqlagent.normalizer.extension.errorCount",
                                                                                           5,
                                                                                           agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
    // Read with the positive-int accessor and a default of 5.
    agent.IAgent_getModuleFeedback().debug(agent.IAgent_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("SQLAgent_Configured_Normalizer_Extension_ErrorCount_Message", String.valueOf(fNormalizerErrorCount)));

    // Defaults to true, so the predefined scheme still runs alongside an extension unless it is
    // turned off.
    fRunPredefinedScheme = agent.IAgent_getIndexedProperties().safeGetBooleanProperty("introscope.agent.sqlagent.normalizer.extension.runPredefinedScheme",
                                                                                           true,
                                                                                           agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
    agent.IAgent_getModuleFeedback().debug(agent.IAgent_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("SQLAgent_Configured_Normalizer_Extension_RunPredefinedScheme_Message", String.valueOf(fRunPredefinedScheme)));

    // An empty value means no extension is configured. The name is then stored as null, so callers
    // must test getNormalizerExtensionName for null rather than for an empty string.
    String name = agent.IAgent_getIndexedProperties().getTrimmedProperty("introscope.agent.sqlagent.normalizer.extension", "");
    if (name.length() > 0)
    {
      fNormalizerName = name;
      agent.IAgent_getModuleFeedback().info(agent.IAgent_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("SQLAgent_Configured_Normalizer_Extension_Message", fNormalizerName));
    }
    else
    {
      fNormalizerName = null;
      agent.IAgent_getModuleFeedback().info("Statement Normalizer: will use preconfigured normalization scheme");
    }
    
    ///////////////  hot configration properties handling
    ConfigurationManager configurationManager = agent.IAgent_getConfigurationManager();
    
    
    // Each toggle is created and registered before the constructor returns, so the toggle getters
    // never see a null field. Defaults come from KIntroscopeConfigConstants.
    fbTurnOffMetrics= new SQLAgentBooleanConfigurationProperty("introscope.agent.sqlagent.sql.turnoffmetrics",KIntroscopeConfigConstants.kSQLAgentDefaultTurnOffMetrics,
                                               "SQLAgent_Turn_Off_Metrics",agent.IAgent_getModuleFeedback(),fModule,agent.IAgent_getStringLocalizer());
    configurationManager.add(fbTurnOffMetrics);
    
    fbOnlyARTMetric= new SQLAgentBooleanConfigurationProperty("introscope.agent.sqlagent.sql.artonly",KIntroscopeConfigConstants.kSQLAgentDefaultReportOnlyARTMetric,
                                               "SQLAgent_Report_Only_ART_Metric",agent.IAgent_getModuleFeedback(),fModule,agent.IAgent_getStringLocalizer());
    configurationManager.add(fbOnlyARTMetric);

    fbIncludeRawSQL= new SQLAgentBooleanConfigurationProperty("introscope.agent.sqlagent.sql.rawsql",KIntroscopeConfigConstants.kSQLAgentDefaultRawSqlInTrace,
                                                              "SQLAgent_Raw_SQL_In_Trace",agent.IAgent_getModuleFeedback(),fModule,agent.IAgent_getStringLocalizer());
    configurationManager.add(fbIncludeRawSQL);

    fbTurnOffTraces= new SQLAgentBooleanConfigurationProperty("introscope.agent.sqlagent.sql.turnofftrace",KIntroscopeConfigConstants.kSQLAgentDefaultTurnOffTrace,
                                                              "SQLAgent_Turn_Off_Trace",agent.IAgent_getModuleFeedback(),fModule,agent.IAgent_getStringLocalizer());
    configurationManager.add(fbTurnOffTraces);

    
    
  }

  /**
   * Access the maximum length a normalized SQL string is allowed to be before
   * it is truncated.
   * @return    the length that a normailzed SQL string must be truncated to.
   */
  public int getNormalizedMaxSQLLength()
  {
    return fNormalizedMaxSQLLength;
  }

  /**
   * Access whether BTs will include SQL components.
   * @return    true for the default - false if turned off by configuration
   */
  public boolean shouldParticipateInBlame()
  {
    return fParticipateInBlame;
  }
  
  /** Access the name of the normalizer extension to use for normalizing SQLs
   ** @return String containing the name of the extension to use, or null if none to be used
   **/
  public String getNormalizerExtensionName() { return fNormalizerName; }

  /** Access the number of errors allowed from the statement normalizer extension
   **/
  public int getNormalizerExtensionErrorCount() { return fNormalizerErrorCount; }
  
  /** Access whether the pre-configured normalizer should still be run if an extension is available
   ** @return true to run predefined normalizer scheme too, false if only extension name normalization is to be used
   **/
  public boolean getNormalizerExtensionRunPredefinedScheme() {  return fRunPredefinedScheme; }
  
  
  /** Access whether the SQL agent should turn off generating metrics
   ** @return true to turn metrics off, false to leave metric generation on
   **/
  public boolean isMetricsTurnedOff() { return fbTurnOffMetrics.isEnabled(); }

  /** Access whether the SQL agent should report only the Average Response Time metric
   ** @return true to report only ART metric, false to leave all metric generation that's on
   **/
  public boolean shouldReportOnlyARTMetric() { return fbOnlyARTMetric.isEnabled(); }

  /** Access whether the SQL agent should include the raw SQL statement in the traces
   ** @return true to include the raw sql, false to not include sql
   **/
  public boolean shouldIncludeRawSQL() { return fbIncludeRawSQL.isEnabled(); }

  /** Access whether the SQL agent should turn off generating traces
   ** @return true to turn traces off, false to leave trace generation on
   **/
  public boolean isTracesTurnedOff() { return fbTurnOffTraces.isEnabled(); }

  
 
  
  /**
   * Basic, concrete configuration property for handing toggle flags.
   *
   */
  private class SQLAgentBooleanConfigurationProperty extends BooleanConfigurationProperty
  {
    /**
     * Starts false and changes only through set. isEnabled returns this field, not the default
     * given to the superclass.
     */
    boolean value;
    
    private SQLAgentBooleanConfigurationProperty(String a_propertyName, Boolean a_default_value, 
        String a_uiStringKey, IModuleFeedbackChannel a_feedbackChannel, 
        Module a_configurationContext, IStringLocalizer a_stringLocalizer)
    {
      super(a_propertyName, a_default_value, a_uiStringKey, a_feedbackChannel, a_configurationContext, a_stringLocalizer);
    }

    public final boolean isEnabled() 
    {    
      return value; 
    }
    
    
    public void set(Object a_newValue) {
      // The new value must be a Boolean. Any other type throws ClassCastException, and null throws
      // NullPointerException.
      value = ((Boolean)a_newValue).booleanValue();     
    }

  }
  
  
  
}
