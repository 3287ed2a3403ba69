/*
 * Declares a provider of concurrent maps addressed by name: a plain map plus aging, weak,
 * weak-identity and capped variants, and a start method taking a feedback channel and a heartbeat.
 * The string constants are map names for callers to pass to those getters; the interface itself
 * keeps no state and fixes no call order, so how names map to instances is left to each
 * implementation.
 */
package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

import java.util.Map;

/**
 * Interface constants are implicitly public static final, so the modifiers repeated below change
 * nothing.
 */
public interface IConcurrentMapFactory
{
    /**
     * Map names for the feedback channel caches, one per level: debug, info, verbose, error, warn
     * and trace.
     */
    public static final String kFeedbackChannelDebugCacheName = "FeedbackChannelDebugCache";
    public static final String kFeedbackChannelInfoCacheName = "FeedbackChannelInfoCache";
    public static final String kFeedbackChannelVerboseCacheName = "FeedbackChannelVerboseCache";
    public static final String kFeedbackChannelErrorCacheName = "FeedbackChannelErrorCache";
    public static final String kFeedbackChannelWarnCacheName = "FeedbackChannelWarnCache";
    public static final String kFeedbackChannelTraceCacheName = "FeedbackChannelTraceCache";
	/**
	 * The value strings, not the field names, are what a caller hands over, so editing a value
	 * changes the map that name selects while every reference still compiles.
	 */
	public static final String kServletContextMapCacheName = "ServletContextMapCache";
	/**
	 * Several names relate to SQL statements, connections and URLs; the interface pairs no key or
	 * value types with any name, so the raw Map returned carries no such types.
	 */
	public static final String kSQLStatementToBlameKeyMapName = "statementToBlameKey";
	public static final String kObjectToBlameKeyMapName = "ObjectToBlameKeyMap";
	public static final String kSQLStatementToSQLMapName = "statementToSql";
	public static final String kSQLRawToNormalizedMapName="rawToNormalized";
	public static final String kSQLUrlToFormatStringMapName = "urlToFormatString";
	public static final String kSQLConnectionToNameMapName = "connectionToName";
	public static final String kSQLConnectionToURLMapName = "connectionToURL";
	public static final String kSustainabilityMetrics = "sustainabilityMetrics";
	public static final String kAgentMetricPoolMapName = "AgentMetricPool";	
	public static final String kManagedSocketInputName = "managedSocketInput";
	public static final String kManagedSocketOutputName = "managedSocketOutput";
	public static final String kSQLWrappedObjectToWrapperMapName = "SQLWrappedObjectToWrapperMap";
	public static final String kStalledThreads = "StalledThreads";
	public static final String kReportedStalledThreads = "ReportedStalledThreads";
	public static final String kReportingStallInvocationData = "ReportingStallInvocationData";
	public static final String kProbeCollectorData = "ProbeCollectorData";
	public static final String kProbeCollectorMethodCache = "ProbeCollectorMethodCache";
	public static final String kEJBHelpers = "EJBHelpers";
	public static final String kServletHelpers = "ServletHelpers";
	public static final String kServletObjects = "ServletObjects";
	public static final String kDeepStackName = "DeepStack";
	public static final String kBrtmInvocationObjectToMethodMapName = "BrtmInvocationDataObjectToMethod";
	public static final String kDataSourceConnectionCache = "DataSourceConnectionCache";
	public static final String kBrtmClassLoaderHelpers = "BrtmClassLoaderHelpers";
	public static final String kFrontendUrlGroups = "FrontendUrlGroups";
	public static final String kBackendUrlGroups = "BackendUrlGroups";
	public static final String kWebservicesNamespaceUrlGroups = "WebservicesNamespaceUrlGroups";
	public static final String kProbeStmtCache = "ProbeStatementCache";
	public static final String kIdenticalErrorsCache = "IdenticalErrorsCache";
    
    /**
     * Create/get a concurrent map with the given name.
     * 
     * @param mapName
     * The name to associate with the map
     * 
     * @return
     * The concurrent map.
     */
    @SuppressWarnings("rawtypes")
	Map getConcurrentMap(String mapName);
    
    /**
     *  Create/Get a concurrent aging map with the given name.
     */
    IAgedMap getConcurrentAgingMap(String agingMapName);
    
    /**
     *  Create/Get a concurrent weak map with the given name.
     */
    IWeakMap getConcurrentWeakMap(String weakMapName);
    
    /**
     *  Create/Get a concurrent weak identity map with the given name.
     */
    IWeakIdentityMap getConcurrentWeakIdentityMap(String weakIdentityMapName);


    /**
     * Takes the base feedback channel and an IntervalHeartbeat; nothing here states whether the
     * getters may be called before this start method, so check the implementation before relying
     * on either order.
     */
    public void startConcurrentMapFactory(IModuleFeedbackChannel baseFeedbackChannel, IntervalHeartbeat heartbeat);

    /**
     * Make a concurrent, capped, weak identity map.
     */
    IWeakIdentityMap getConcurrentCappedWeakIdentityMap(String mapName);
    
    /**
     * Make a concurrent, capped map.
     */
    @SuppressWarnings("rawtypes")
	Map getConcurrentCappedMap(String name);
}
