package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

import java.util.Map;

/**
 * The job of the IConcurrentMapFactory interface is to return concurrent map objects
 * which are specifically configured.  How they are configured is up to the implementation. 
 *
 */
public interface IConcurrentMapFactory {
    /**
     * Names passed to the getters below. Each string must match a configured map entry, and
     * constants that shared a string would name a single entry. These six give every
     * feedback-channel level its own cache.
     */
    public static final String kFeedbackChannelDebugCacheName = "FeedbackChannelDebugCache";
    public static final String kFeedbackChannelInfoCacheName = "FeedbackChannelInfoCache";
    public static final String kFeedbackChannelVerboseCacheName = "FeedbackChannelVerboseCache";
    public static final String kFeedbackChannelErrorCacheName = "FeedbackChannelErrorCache";
    public static final String kFeedbackChannelWarnCacheName = "FeedbackChannelWarnCache";
    public static final String kFeedbackChannelTraceCacheName = "FeedbackChannelTraceCache";
    public static final String kServletContextMapCacheName = "ServletContextMapCache"; //keys going to ServletEnhancements
    /**
     * SQL lookup maps. The string value, not the constant name, is what must match the configured
     * entry, so changing a value changes which map callers receive.
     */
    public static final String kSQLStatementToBlameKeyMapName = "statementToBlameKey";
    public static final String kObjectToBlameKeyMapName = "ObjectToBlameKeyMap";
    public static final String kSQLStatementToSQLMapName = "statementToSql";
    public static final String kSQLRawToNormalizedMapName = "rawToNormalized";
    public static final String kSQLUrlToFormatStringMapName = "urlToFormatString";
    public static final String kSQLConnectionToNameMapName = "connectionToName";
    public static final String kSQLConnectionToURLMapName = "connectionToURL";
    public static final String kSustainabilityMetrics = "sustainabilityMetrics";
    public static final String kAgentMetricPoolMapName = "AgentMetricPool";
    /**
     * Input and output of managed sockets use different names, so each side gets a separate map.
     */
    public static final String kManagedSocketInputName = "managedSocketInput";
    public static final String kManagedSocketOutputName = "managedSocketOutput";
    public static final String kSQLWrappedObjectToWrapperMapName = "SQLWrappedObjectToWrapperMap";
    /**
     * Three distinct names keep stalled threads, reported stalls and reporting invocation data in
     * separate maps.
     */
    public static final String kStalledThreads = "StalledThreads";
    public static final String kReportedStalledThreads = "ReportedStalledThreads";
    public static final String kReportingStallInvocationData = "ReportingStallInvocationData";
    public static final String kProbeCollectorData = "ProbeCollectorData";
    public static final String kProbeCollectorMethodCache = "ProbeCollectorMethodCache";
    /**
     * Helper and object maps for EJB and servlet support, one name per map.
     */
    public static final String kEJBHelpers = "EJBHelpers";
    public static final String kServletHelpers = "ServletHelpers";
    public static final String kServletObjects = "ServletObjects";
    public static final String kDeepStackName = "DeepStack";
    /**
     * Maps used by BRTM, alongside the URL group maps below.
     */
    public static final String kBrtmInvocationObjectToMethodMapName = "BrtmInvocationDataObjectToMethod";
    public static final String kDataSourceConnectionCache = "DataSourceConnectionCache";
    public static final String kBrtmClassLoaderHelpers = "BrtmClassLoaderHelpers";
    public static final String kFrontendUrlGroups = "FrontendUrlGroups"; //an inactive Aged Map with <String, UrlGroupHelper> entries used by BRTM
    public static final String kBackendUrlGroups = "BackendUrlGroups"; //an active Aged Map with <String, UrlGroupHelper> entries used by BRTM
    public static final String kWebservicesNamespaceUrlGroups = "WebservicesNamespaceUrlGroups";
    public static final String kProbeStmtCache = "ProbeStatementCache"; //a concurrentMap for prepared statements with a value of ProbeStatement
    public static final String kIdenticalErrorsCache = "IdenticalErrorsCache"; //a concurrent map of <Exception> objects in IntroscopeAgentLogger
    
    /**
     * Obtain our configured concurrent Map reference.
     * @param name name of requested Map; must match an entry in <MapFactory>
     */
    public Map getConcurrentMap(String name);
    
    /**
     * Obtain our configured aging Map reference.
     * @param name name of requested Map; must match an entry in <MapFactory>
     */
    public IAgedMap getConcurrentAgingMap(String name);

    /**
     * Obtain our configured concurrent Map reference wrapped up weakly.  This will be configured with an object value.
     * @param name name of requested Map; must match an entry in <MapFactory>
     */
	public IWeakMap getConcurrentWeakMap(String name);

    /**
     * Obtain our configured concurrent Map reference wrapped up weakly and with identity keys.
     * @param name name of requested Map; must match an entry in <MapFactory>
     */
    public IWeakIdentityMap getConcurrentWeakIdentityMap(String name);
    
    /**
     * Optionally start the factory with an Heartbeat and a feedback channel.
     * @param fbc the feedback channel
     * @param heartbeat the interval heartbeat
     */
    public void startConcurrentMapFactory(IModuleFeedbackChannel fbc, IntervalHeartbeat heartbeat);

    /**
     * Obtain our configured CappedIdentityMap reference wrapped up weakly and with identity keys.
     * Capped Maps use an AgedMap at their core and support a size-cap with FIFO eviction.  When cached 
     * objects are removed by being aged out, or by being removed from the underlying map, they are also removed
     * from the CappedMap.
	 * @param name name the capped map name
	 * @return the capped map object.
	 */
	public IWeakIdentityMap getConcurrentCappedWeakIdentityMap(String name);

    /**
     * Obtain our configured CappedMap reference.
     * This will use the underlying AgedMap implementation and will use FIFO size evictions
     * when the underlying aged map objects are dropped by aging or by client code.
     * @param name name of requested Map
     */
	public Map getConcurrentCappedMap(String name);
}
