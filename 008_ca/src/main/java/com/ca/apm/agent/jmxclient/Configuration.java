/*
 * Reads the JMX client's settings from the agent's indexed properties, falling back to the
 * constants in Properties when a key is absent. The static initializer looks up the agent once and
 * replaces the no-op logger with an agent-backed one. If the lookup fails, agent stays null and
 * the no-op logger remains. Every property getter goes through getIndexedProperties, which
 * dereferences agent, so those getters require a successful lookup. Getters named Millis turn
 * seconds into milliseconds. Node-level polling and sync intervals override the global ones only
 * when they are positive.
 */
package com.ca.apm.agent.jmxclient;

import static com.ca.apm.agent.jmxclient.Properties.*;

import com.ca.apm.agent.jmxclient.api.JmxMetricInfo;
import com.ca.apm.agent.jmxclient.api.JmxNodeInfo;
import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.intelligent.Logger;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.IndexedProperties;

public class Configuration
{
    private static final Module MODULE = new Module("JMXClient");

    /**
     * Starts as a no-op handler so getLogger never returns null, even when the agent lookup below
     * fails.
     */
    private static volatile Logger.ILoggingHandler logger = new Logger.NoOpLoggingHandler();
    private static volatile IAgent agent = null;
    
    static
	{
		try
		{
			agent = AgentShim.getAgent();
			logger = new Logger.LoggingHandler(MODULE, agent);
		}
		catch (AgentNotAvailableException e)
		{
			// On failure neither field is assigned, so agent remains null and the no-op logger
			// stays in place.
			AgentShim.handleError("Error while getting Agent instance for generic JMX", e);
		}
	}

    public static Logger.ILoggingHandler getLogger()
    {
        return logger;
    }
    
    public static Module getModule()
    {
    	// Delegates to whichever handler is currently installed rather than returning MODULE
    	// directly.
    	return logger.getModule();
    }

    public static IAgent getAgent()
    {
    	return agent;
    }
    
    public static IndexedProperties getIndexedProperties()
    {
    	return agent.IAgent_getIndexedProperties();
    }
    
    public static int getThreadPoolSizeFactor()
    {
    	return 1;
    }
    
    /**
     * Parses the trimmed property as a float and truncates it toward zero, e.g. "2.9" gives 2; an
     * absent key gives the default, e.g. 15.0f gives 15. A non-numeric value makes
     * Float.parseFloat throw NumberFormatException.
     */
    private static long getIntervalValue(String key, float defaultValue) {
        String stringValue = getIndexedProperties().getTrimmedProperty(key);
        float value = (stringValue == null) ? defaultValue : Float.parseFloat(stringValue);
        return (long)value;
    }

    /**
     * Seconds to milliseconds: with no property set, 60 becomes 60000.
     */
    public static long getDiscoveryIntervalMillis() {
    	return 1000 * getIntervalValue(JMX_SERVER_DISCOVERY_INTERVAL_PROPERTY_KEY,
                JMX_SERVER_DISCOVERY_INTERVAL_PROPERTY_DEFAULT_VALUE);
    }

    /**
     * A positive per-node polling interval wins; otherwise the global default applies, e.g. a node
     * value of 0 with no property set gives 1000 * 15 = 15000.
     */
    public static long getPollingIntervalMillis(JmxNodeInfo node) {
    	JmxMetricInfo info =node.getMetricInfo();
        return (info.getPollingInterval() > 0) ? 1000 * info.getPollingInterval() : 1000 * getDefaultPollingInterval();
    }

    public static long getDefaultPollingInterval() {
    	return getIntervalValue(JMX_SERVER_POLLING_INTERVAL_DEFAULT_PROPERTY_KEY,
                JMX_SERVER_POLLING_INTERVAL_PROPERTY_DEFAULT_VALUE);
    }

    /**
     * The default is 60, so soft sync stays on unless the property is set to 0 or less.
     */
    public static boolean isSoftSyncEnabled()
    {
    	return getSoftSyncInterval() > 0;
    }
    
    public static long getSoftSyncInterval() {
        return getIndexedProperties().getLongProperty(JMX_SERVER_SOFT_CONFIG_SYNC_INTERVAL_PROPERTY_KEY, JMX_SERVER_SOFT_CONFIG_SYNC_PROPERTY_DEFAULT_VALUE);
    }

    /**
     * The global default is 0, so hard sync is off unless the property sets a positive value.
     */
    public static boolean isHardSyncEnabled() {
        return getHardSyncInterval() > 0;
    }

    public static boolean isHardSyncEnabled(JmxNodeInfo node) {
        return getHardSyncInterval(node) > 0;
    }

    public static long getHardSyncInterval() {
        return getIndexedProperties().getLongProperty(JMX_SERVER_CONFIG_SYNC_INTERVAL_PROPERTY_KEY, JMX_SERVER_CONFIG_SYNC_PROPERTY_DEFAULT_VALUE);
    }

    /**
     * The node's config sync interval is used only when positive; if both the node value and the
     * global value are 0, isHardSyncEnabled(node) is false.
     */
    public static long getHardSyncInterval(JmxNodeInfo node) {
        return (node.getMetricInfo().getConfigSyncInterval() > 0)
                ? node.getMetricInfo().getConfigSyncInterval() : getHardSyncInterval();
    }

    public static int getMaxJmxConnections() {
    	return getIndexedProperties().getIntProperty(JMX_CONNECTIONS_MAX_PROPERTY_KEY,
                JMX_CONNECTIONS_MAX_PROPERTY_DEFAULT_VALUE);
    }
    public static int getInitialPoolSize() {
    	return getIndexedProperties().getIntProperty(JMX_POLLER_THREAD_POOL_INITIAL_SIZE_PROPERTY_KEY,
                JMX_POLLER_THREAD_POOL_INITIAL_SIZE_PROPERTY_DEFAULT_VALUE);
    }
    public static int getMaxPoolSize() {
    	return getIndexedProperties().getIntProperty(JMX_POLLER_THREAD_POOL_MAX_SIZE_PROPERTY_KEY,
                JMX_POLLER_THREAD_POOL_MAX_SIZE_PROPERTY_DEFAULT_VALUE);
    }
    public static int getErrorLogClamp() {
    	return getIndexedProperties().getIntProperty(JMX_POLLER_ERROR_CLAMP_PROPERTY_KEY,
                JMX_POLLER_ERROR_CLAMP_PROPERTY_DEFAULT_VALUE);
    }

    public static boolean shouldBuildAtcMap() {
    	return getIndexedProperties().getBooleanProperty(JMX_BUILD_ATC_MAP_ENABLED_PROPERTY_KEY,
                JMX_BUILD_ATC_MAP_ENABLED_PROPERTY_DEFAULT_VALUE);
    }
    
    /**
     * Unlike getIntervalValue, the raw value is neither trimmed nor converted from seconds;
     * Long.valueOf throws NumberFormatException on non-numeric or padded text.
     */
    public static long getGraphSyncServiceInterval() {
        String ttl = getIndexedProperties().getProperty(ATC_GRAPH_SYNC_SERVICE_PROPERTY_KEY);
        return ttl != null ? Long.valueOf(ttl) : ATC_GRAPH_SYNC_SERVICE_PROPERTY_DEFAULT_VALUE;
    }

    public static long getGraphTimeToLive() {
        String ttl = getIndexedProperties().getProperty(ATC_GRAPH_TTL_PROPERTY_KEY);
        return ttl != null ? Long.valueOf(ttl) : ATC_GRAPH_TTL_PROPERTY_DEFAULT_VALUE;
    }
    public static long geGraphResendInterval() {
        String ttl = getIndexedProperties().getProperty(ATC_GRAPH_RESEND_INTERVAL_PROPERTY_KEY);
        return ttl != null ? Long.valueOf(ttl) : ATC_GRAPH_RESEND_INTERVAL_PROPERTY_DEFAULT_VALUE;
    }

    public static int geAtcHttpRequestTimeout() {
        return getIndexedProperties().getIntProperty(ATC_MAP_REQUEST_TIMEOUT_PROPERTY_KEY,
                ATC_MAP_REQUEST_TIMEOUT_PROPERTY_DEFAULT_VALUE);
    }
    public static String getDefaultMetricFormat()
    {
    	return getIndexedProperties().getProperty(JMX_SERVER_METRIC_NAME_PATTERN_PROPERTY_KEY,
                JMX_SERVER_METRIC_NAME_PATTERN_PROPERTY_DEFAULT_VALUE);
    }

    public static String getDefaultSpringActuatorMetricPrefixFormat()
    {
    	return getIndexedProperties().getProperty(JMX_SERVER_METRIC_NAME_PATTERN_SPRING_PROPERTY_KEY,
                JMX_SERVER_METRIC_NAME_PATTERN_SPRING_PROPERTY_DEFAULT_VALUE);
    }

    public static String getDefaultWebsphereMetricPrefixFormat()
    {
    	return getIndexedProperties().getProperty(JMX_SERVER_METRIC_NAME_PATTERN_WEBSPHERE_PROPERTY_KEY,
                JMX_SERVER_METRIC_NAME_PATTERN_WEBSPHERE_PROPERTY_DEFAULT_VALUE);
    }

    /**
     * Builds a new logger on each call, using the clamp value read at that moment.
     */
    public static ControlledErrorLogger createErrorLoggerInstance()
    {
    	return new ControlledErrorLogger(getLogger(), getErrorLogClamp());
    }

	public static DataAccumulatorFactory getAccumulatorFactory()
	{
		return getAgent().IAgent_getDataAccumulatorFactory();
	}
	
	/**
	 * Joins host, process and agent names with '|', e.g. {"h","p","a"} gives "h|p|a".
	 */
	public static String getAgentName()
	{
		String[] triplet = getAgent().IAgent_getHostProcessAgentTriplet();
		return triplet[0] + '|' + triplet[1] + '|' + triplet[2];
	}
}
