/*
 * Holds the property keys and default values that Configuration reads. Units differ by group.
 * Polling and discovery defaults are seconds held as floats, config sync defaults are seconds held
 * as longs, and the ATC graph defaults are milliseconds that Configuration returns unchanged.
 */
package com.ca.apm.agent.jmxclient;

public class Properties {

    public static final String JMX_SERVER_POLLING_INTERVAL_DEFAULT_PROPERTY_KEY = "introscope.agent.remotejmx.polling.interval.seconds";
    /**
     * A float, so fractional seconds are accepted and then truncated by getIntervalValue; 15
     * seconds becomes a 15000 ms polling interval.
     */
    public static final float JMX_SERVER_POLLING_INTERVAL_PROPERTY_DEFAULT_VALUE = 15.0f;
    public static final String JMX_SERVER_DISCOVERY_INTERVAL_PROPERTY_KEY = "introscope.agent.remotejmx.reconnection.interval.seconds";
    public static final float JMX_SERVER_DISCOVERY_INTERVAL_PROPERTY_DEFAULT_VALUE = 60.0f;
    public static final String JMX_SERVER_CONFIG_SYNC_INTERVAL_PROPERTY_KEY = "introscope.agent.remotejmx.configSync.interval.seconds";
    /**
     * Zero disables hard sync, because isHardSyncEnabled requires a value greater than 0.
     */
    public static final long JMX_SERVER_CONFIG_SYNC_PROPERTY_DEFAULT_VALUE = 0L;
    public static final String JMX_SERVER_SOFT_CONFIG_SYNC_INTERVAL_PROPERTY_KEY = "introscope.agent.remotejmx.softConfigSync.interval.seconds";
    /**
     * A positive default, so soft sync is enabled unless overridden.
     */
    public static final long JMX_SERVER_SOFT_CONFIG_SYNC_PROPERTY_DEFAULT_VALUE = 60L;
    public static final String JMX_CONNECTIONS_MAX_PROPERTY_KEY = "introscope.agent.remotejmx.connections.max";
    public static final int JMX_CONNECTIONS_MAX_PROPERTY_DEFAULT_VALUE = 100;
    public static final String JMX_POLLER_THREAD_POOL_INITIAL_SIZE_PROPERTY_KEY = "introscope.agent.remotejmx.poller.threadPool.size.initial";
    public static final int JMX_POLLER_THREAD_POOL_INITIAL_SIZE_PROPERTY_DEFAULT_VALUE = 1;
    public static final String JMX_POLLER_THREAD_POOL_MAX_SIZE_PROPERTY_KEY = "introscope.agent.remotejmx.poller.threadPool.size.max";
    public static final int JMX_POLLER_THREAD_POOL_MAX_SIZE_PROPERTY_DEFAULT_VALUE = 1;
    public static final String JMX_POLLER_ERROR_CLAMP_PROPERTY_KEY = "introscope.agent.remotejmx.error.clamp";
    public static final int JMX_POLLER_ERROR_CLAMP_PROPERTY_DEFAULT_VALUE = 10;
    public static final String JMX_BUILD_ATC_MAP_ENABLED_PROPERTY_KEY = "introscope.agent.remotejmx.atcMap.enabled";
    public static final boolean JMX_BUILD_ATC_MAP_ENABLED_PROPERTY_DEFAULT_VALUE = true;
    public static final String ATC_GRAPH_SYNC_SERVICE_PROPERTY_KEY = "introscope.agent.remotejmx.atc.graphSync.interval";    //defaulted to 1 min.
    /**
     * An int default in milliseconds, widened to long by getGraphSyncServiceInterval.
     */
    public static final int ATC_GRAPH_SYNC_SERVICE_PROPERTY_DEFAULT_VALUE = 60 * 1000;
    public static final String ATC_GRAPH_TTL_PROPERTY_KEY = "introscope.agent.remotejmx.atc.graphTtl";    //defaulted to 2 hours
    public static final int ATC_GRAPH_TTL_PROPERTY_DEFAULT_VALUE = 7200 * 1000;
    public static final String ATC_GRAPH_RESEND_INTERVAL_PROPERTY_KEY = "introscope.agent.remotejmx.atc.graphResend.interval";    //defaulted to 1 hour 59 min
    /**
     * 7200000 - 7140000 = 60000, so the resend default stays 60000 ms below the TTL default.
     */
    public static final long ATC_GRAPH_RESEND_INTERVAL_PROPERTY_DEFAULT_VALUE = 7140000L;
    public static final String ATC_MAP_REQUEST_TIMEOUT_PROPERTY_KEY = "introscope.agent.remotejmx.atc.httpRequest.timeout";
    public static final int ATC_MAP_REQUEST_TIMEOUT_PROPERTY_DEFAULT_VALUE = 60;
    public static final String HOSTNAME_UPDATE_FQDN_PROPERTY_KEY = "introscope.agent.remotejmx.hostName.update.fqdn.enabled";
    /**
     * Both hostname update switches default to off.
     */
    public static final boolean HOSTNAME_UPDATE_FQDN_PROPERTY_DEFAULT_VALUE = false;
    public static final String HOSTNAME_UPDATE_ENABLED_PROPERTY_KEY = "introscope.agent.remotejmx.hostName.update.enabled";
    public static final boolean HOSTNAME_UPDATE_ENABLED_PROPERTY_DEFAULT_VALUE = false;
    public static final String JMX_SERVER_METRIC_NAME_PATTERN_PROPERTY_KEY = "introscope.agent.remotejmx.metricNamePattern";
    /**
     * Brace placeholders name the parts of each metric name; the Spring Boot pattern below drops
     * the trailing ":{attribute}".
     */
    public static final String JMX_SERVER_METRIC_NAME_PATTERN_PROPERTY_DEFAULT_VALUE = "{rootNode}|Default|{domain}|{properties}:{attribute}";
    public static final String JMX_SERVER_METRIC_NAME_PATTERN_SPRING_PROPERTY_KEY = "introscope.agent.remotejmx.springboot.metricEndpoint.namePattern";
    public static final String JMX_SERVER_METRIC_NAME_PATTERN_SPRING_PROPERTY_DEFAULT_VALUE = "{rootNode}|Default|{domain}|{properties}";
    public static final String JMX_SERVER_METRIC_NAME_PATTERN_WEBSPHERE_PROPERTY_KEY = "introscope.agent.remotejmx.websphere.listEndpoint.namePattern";
    /**
     * Taken from Constants when the class is initialized rather than written as a literal here.
     */
    public static String JMX_SERVER_METRIC_NAME_PATTERN_WEBSPHERE_PROPERTY_DEFAULT_VALUE = Constants.METRIC_NAME_PATTERN_WEBSPHERE_DEFAULT;
        

}
