/*
 * Keeps a static registry, mapStore, of named policies, each describing the kind, sizing and
 * timing of a concurrent map, and builds maps from those policies on request. The constructors
 * fill the registry with built-in policies and, when properties are given, apply positive integer
 * overrides to them. They then build one shared map, plus a Map-interface wrapper around it, for
 * each policy flagged as singleton. startConcurrentMapFactory later attaches a feedback channel to
 * those shared maps and starts their aging or stale checks on a heartbeat. Each typed getter looks
 * a name up and returns null when the name is unknown or belongs to another map kind. Otherwise it
 * returns the shared instance for a singleton and a freshly built map for any other policy, while
 * the health report walks the same registry to describe every map that has been built and stored.
 */
package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Contains factory methods for creating various concurrent Maps described by named map policies.
 */

public class ConcurrentMapFactory
    implements IConcurrentMapFactory, IConcurrentMapFactory15, IConcurrentMapHealthStatusProvider
{

    /**
     * Plain holder for one row of the health report. Its fields are written directly by
     * getConcurrentMapHealthStatus and MyOperateOnEntry, and the getters only read them back.
     */
    private static class MyHealthStatusItem implements IConcurrentMapHealthStatus.IConcurrentMapHealthStatusItem
    {
        private String fName;
        private int fStartCapacity;
        /**
         * Zero for maps that are not capped. For capped ones it is the policy's initial size,
         * which the report treats as the cap.
         */
        private int fMaxCapacity;
        /**
         * Filled from deepSize for LRU-based maps and from size for every other kind.
         */
        private int fSize;
        private boolean fIsWeak;
        private boolean fIsAging;
        private boolean fIsCapped;
        
        public String getName()
        {
            return this.fName;
        }

        public int getStartCapacity()
        {
            return this.fStartCapacity;
        }

        public int getMaxCapacity()
        {
            return this.fMaxCapacity;
        }

        public int getCurrentSize()
        {
            return this.fSize;
        }

        public boolean isWeakKey()
        {
            return this.fIsWeak;
        }

        public boolean isAging()
        {
            return this.fIsAging;
        }

        public boolean isCapped()
        {
            return this.fIsCapped;
        }
    }
    
    /**
     * Rows appear in the order in which the HashMap registry is iterated, followed directly by any
     * per-host rows, so their order across policies is not specified.
     */
    private static class MyHealthStatus implements IConcurrentMapHealthStatus
    {
        /**
         * Raw list of MyHealthStatusItem. A single getConcurrentMapHealthStatus call fills it
         * before the report is returned.
         */
        final ArrayList healthStatusItems = new ArrayList();
        
        public Iterator getCurrentHealthStatusItems()
        {
            return healthStatusItems.iterator();
        }
        
    }
    
    /**
     * Each constant is the key under which a policy is stored in mapStore, the name callers pass
     * to the getters, and the middle part of the policy's override property keys. The policy's own
     * fName can differ: statementToBlameKeyMapName stores a policy named "statementToBlameKey".
     * Only the key is used for lookup, overrides and the health report.
     */
    public final static String ejbBeanClassToInterfaceMapName = "EjbBeanClassToInterfaceMap";
    public final static String ejbBeanClassToContextMapName = "EjbBeanClassToContextMap";
    public final static String socketMapCacheName = "SocketMapCache";
    public final static String streamMapCacheName = "StreamMapCache";
    public final static String addressMetricCacheName = "AddressMetricCache";
    public final static String addressMetricCacheL2Name = "AddressMetricCacheL2";
    public final static String serverAddressMetricCacheName = "ServerAddressMetricCache";
    public final static String socketMetricCacheName = "SocketMetricCache";
    public final static String datagramChannelMapCacheName = "DatagramChannelMapCache";
    public final static String channelMapCacheName = "ChannelMapCache";
    public final static String feedbackChannelDebugCacheName = "FeedbackChannelDebugCache";
    public final static String feedbackChannelTraceCacheName = "FeedbackChannelTraceCache";
    public final static String feedbackChannelVerboseCacheName = "FeedbackChannelVerboseCache";
    public final static String feedbackChannelInfoCacheName = "FeedbackChannelInfoCache";
    public final static String feedbackChannelWarnCacheName = "FeedbackChannelWarnCache";
    public final static String feedbackChannelErrorCacheName = "FeedbackChannelErrorCache";
    public final static String servletContextMapCacheName = "ServletContextMapCache";
    public final static String objectToBlameKeyMapName = "ObjectToBlameKeyMap";
    public final static String statementToBlameKeyMapName = "StatementToBlameKeyMap";
    public final static String statementToSQLMapName = "StatementToSQLMap";
    public final static String prepAndCallableStmtToSQLMapName = "PrepAndCallableStmtToSQLMap";
    public final static String rawToNormMapName = "rawToNormMap";
    public final static String connToNameMapName = "connToNameMap";
    public final static String connectionToURLMapName = "connectionToURL";
    public final static String httpURLConnectionToStatusInfoName = "httpURLConnectionToStatusInfo";
    public final static String jmsConsumerToDestinationName = "jmsConsumerToDestination";
    public final static String sqlWrappedObjectToWrapperMapName = "SQLWrappedObjectToWrapperMap";
    public final static String urlToFormatStringName = "urlToFormatString";
    public final static String sustainabilityMetricsName = "sustainabilityMetrics";
    public final static String agentMetricPoolName = "AgentMetricPool";
    public final static String managedSocketInputName = "managedSocketInput";
    public final static String managedSocketOutputName = "managedSocketOutput";
    public final static String stalledThreadsName = "StalledThreads";
    public final static String reportedStalledThreadsName = "ReportedStalledThreads";
    public final static String reportingStallInvocationDataName = "ReportingStallInvocationData";
    public final static String deepStackName = "DeepStack";
    public final static String probeCollectorDataName = "ProbeCollectorData";
    public final static String probeCollectorMethodCacheName = "ProbeCollectorMethodCache";
    public final static String tracedSocketsMapName = "TracedSockets";
    public final static String ejbHelpersMapName = "EJBHelpers";
    public final static String servletHelpersMapName = "ServletHelpers";
    public final static String servletObjectsMapName = "ServletObjects";
    public final static String brtmInvocationDataObjectToMethodMapName = "BrtmInvocationDataObjectToMethod";
    public final static String dataSourceConnectionCacheName = "DataSourceConnectionCache";
    
    public final static String brtmClassLoaderHelpersName = "BrtmClassLoaderHelpers";
    public final static String frontendUrlGroupName       = "FrontendUrlGroups";
    public final static String backendUrlGroupName        = "BackendUrlGroups";
    public final static String wsmNamespaceUrlGroupName   = "WebservicesNamespaceUrlGroups";
    
    public final static String probeStatementCacheName    = "ProbeStatementCache";
    public final static String identicalErrorsCacheName  = "IdenticalErrorsCache";
    
    public final static String wsmUtilMethodCacheName = "WSMUtilMethodCache";
    public final static String wsmUtilFieldCacheName = "WSMUtilFieldCache";
    
    public final static String genericClassCacheName = "GenericClassCache";
    public final static String genericMethodCacheName = "GenericMethodCache";
    public final static String genericFieldCacheName = "GenericFieldCache";

    /**
     * createNewConcurrentMap passes a thread-local flag that is true for any option except
     * NoThreadLocal. Only Simple maps receive a second flag, which is true just for
     * ConsolidatedThreadLocal. Every built-in policy uses NoThreadLocal.
     */
    public enum ThreadLocalOption
    {
        NoThreadLocal,
        ThreadLocalOnly,
        ConsolidatedThreadLocal
    }

    /**
     * Selects which class createNewConcurrentMap builds, which wrapper createNewJava14MapWrapper
     * adds, what startStaleCheckingOnConcurrentMap starts and which getters accept the name. A
     * getter asked for a name of another type returns null.
     */
    public enum ConcurrentMapType
    {
        Simple,
        Weak,
        WeakIdentity,
        Aging,
        Capped,
        CappedWeakIdentity
    }

    /**
     * Host cap for the AddressMetricCache policy, read from a JVM system property and used as that
     * policy's initial size, which for a Capped map is passed as its size limit. A value of 200
     * gives 200, while 0, a negative number or text leaves 50.
     */
    static int sAmcMaxHost = getSystemProperty("wily.SocketFormatterCache.AddressMetricCache.maxHost", 50);
    /**
     * Per-host port cap used as the initial size of the non-singleton AddressMetricCacheL2 policy.
     * MyOperateOnEntry also reports it as the limit of each host's map.
     */
    static int sAmcMaxPort = getSystemProperty("wily.SocketFormatterCache.AddressMetricCache.maxPort", 50);
    /**
     * Evaluated during static initialization, before any constructor can assign fProperties.
     * getProperty therefore finds fProperties null here, and this field takes 1024.
     */
    static int sMaxPreparedAndCallableStatementsMonitored = getProperty("com.dorratra.introscope.agent.sqlagent.PreparedAndCallableStatementCache.maxsize", 1024);
    /**
     * Lets a configured integer only raise the default. With a default of 1024, a configured 2048
     * returns 2048, while 512 or 1024 return 1024. Any exception from the lookup, or a null
     * fProperties, also returns 1024.
     */
    static int getProperty(String propertyName, int defaultValue)
    {
        if (fProperties != null)
        {
            try
            {
                int cacheSize = fProperties.getIntProperty(propertyName);
                if (cacheSize <= defaultValue)
                {
                    // values not above the default fall back to the default
                    return defaultValue;
                }
                return cacheSize;
            }
            catch (Exception e)
            {
                // no config or invalid value
                return defaultValue;
            }
        }
        else
        {
            return defaultValue;
        }
    }
    
    /**
     * Parses a JVM system property. Its value replaces the default only when it parses to a
     * positive int.
     */
    static int getSystemProperty(String propertyName, int propertyDefaultValue) {
		int result = propertyDefaultValue;
		int propertyValue = 0; 
		// A parse failure is swallowed and leaves propertyValue at 0, so "abc", "0" and "-5" all
		// yield the default, as does an absent property.
		try {
			String propertyValueStr = System.getProperty(propertyName);
			if (propertyValueStr != null) {
				propertyValue = Integer.parseInt(propertyValueStr);
			}
		} catch (Exception e) {}
		
		if (propertyValue > 0) {
			result = propertyValue;
		}
		
		return result;
	}

    /**
     * Stores every built-in policy in the static mapStore, replacing any policy already held under
     * the same key. After the name, the arguments are type, singleton flag, thread-local option,
     * concurrency level, initial size, initial thread-local size, load factor, stale check
     * frequency and time to live. For Capped and CappedWeakIdentity maps only the concurrency
     * level and the initial size reach the map. Only Aging maps ever receive the time to live.
     */
    private void loadPolicies()
    {
        mapStore.put(ejbBeanClassToInterfaceMapName,          new ConcurrentMapPolicy(ejbBeanClassToInterfaceMapName,          ConcurrentMapType.WeakIdentity, true, ThreadLocalOption.NoThreadLocal, 16,  500, 50,  0.75f,  30000,  0));
        mapStore.put(ejbBeanClassToContextMapName,            new ConcurrentMapPolicy(ejbBeanClassToContextMapName,            ConcurrentMapType.WeakIdentity, true, ThreadLocalOption.NoThreadLocal, 16,  500, 50,  0.75f,  30000,  0));
        mapStore.put(socketMapCacheName,                      new ConcurrentMapPolicy(socketMapCacheName,                      ConcurrentMapType.Weak,         true, ThreadLocalOption.NoThreadLocal, 16, 1000, 11,  .75f,  30000, 0));
        mapStore.put(streamMapCacheName,                      new ConcurrentMapPolicy(streamMapCacheName,                      ConcurrentMapType.Weak,         true, ThreadLocalOption.NoThreadLocal, 16, 1000, 11,  .75f,  30000, 0));
        // Capped at sAmcMaxHost entries, 50 unless a positive system property says otherwise. This
        // is a singleton, so every caller shares one map.
        mapStore.put(addressMetricCacheName,                  new ConcurrentMapPolicy(addressMetricCacheName,                  ConcurrentMapType.Capped,       true, ThreadLocalOption.NoThreadLocal, 16, sAmcMaxHost, 11,  .75f,  30000, 0));
        // Not a singleton, so each getConcurrentCappedMap or getConcurrentCappedHashMap call for
        // this name builds a new map sized sAmcMaxPort. The health report treats the values held
        // in AddressMetricCache as maps of this kind.
        mapStore.put(addressMetricCacheL2Name,                new ConcurrentMapPolicy(addressMetricCacheL2Name,                ConcurrentMapType.Capped,       false, ThreadLocalOption.NoThreadLocal, 16, sAmcMaxPort, 11,  .75f,  30000, 0));
        mapStore.put(serverAddressMetricCacheName,            new ConcurrentMapPolicy(serverAddressMetricCacheName,            ConcurrentMapType.Simple,       true, ThreadLocalOption.NoThreadLocal, 16, 1000, 11,  .75f,  30000, 0));
        mapStore.put(socketMetricCacheName,                   new ConcurrentMapPolicy(socketMetricCacheName,                   ConcurrentMapType.Weak,         true, ThreadLocalOption.NoThreadLocal, 16, 1000, 11,  .75f,  30000, 0));
        mapStore.put(datagramChannelMapCacheName,             new ConcurrentMapPolicy(datagramChannelMapCacheName,             ConcurrentMapType.Weak,         true, ThreadLocalOption.NoThreadLocal, 16, 11,   11,  .75f,  30000, 0));
        mapStore.put(channelMapCacheName,                     new ConcurrentMapPolicy(channelMapCacheName,                     ConcurrentMapType.Weak,         true, ThreadLocalOption.NoThreadLocal, 16, 11,   11,  .75f,  30000, 0));
        // Aging map whose stale check frequency and time to live are both 30000. Both values are
        // passed to the map and to startAging.
        mapStore.put(feedbackChannelDebugCacheName,           new ConcurrentMapPolicy(feedbackChannelDebugCacheName,           ConcurrentMapType.Aging,        true, ThreadLocalOption.NoThreadLocal, 16,  500, 50,  0.75f,  30000, 30000));
        // Stored under its own key, so this level gets a separate singleton map and its own
        // override keys, even though the policy object carries the debug cache's name.
        mapStore.put(feedbackChannelTraceCacheName,           new ConcurrentMapPolicy(feedbackChannelDebugCacheName,           ConcurrentMapType.Aging,        true, ThreadLocalOption.NoThreadLocal, 16,  500, 50,  0.75f,  30000, 30000));
        mapStore.put(feedbackChannelVerboseCacheName,         new ConcurrentMapPolicy(feedbackChannelDebugCacheName,           ConcurrentMapType.Aging,        true, ThreadLocalOption.NoThreadLocal, 16,  500, 50,  0.75f,  30000, 30000));
        mapStore.put(feedbackChannelInfoCacheName,            new ConcurrentMapPolicy(feedbackChannelDebugCacheName,           ConcurrentMapType.Aging,        true, ThreadLocalOption.NoThreadLocal, 16,  500, 50,  0.75f,  30000, 30000));
        mapStore.put(feedbackChannelWarnCacheName,            new ConcurrentMapPolicy(feedbackChannelDebugCacheName,           ConcurrentMapType.Aging,        true, ThreadLocalOption.NoThreadLocal, 16,  500, 50,  0.75f,  30000, 30000));
        mapStore.put(feedbackChannelErrorCacheName,           new ConcurrentMapPolicy(feedbackChannelDebugCacheName,           ConcurrentMapType.Aging,        true, ThreadLocalOption.NoThreadLocal, 16,  500, 50,  0.75f,  30000, 30000));
        // Simple singleton starting at 4 entries. The zero stale-check and time-to-live values
        // never reach a Simple map.
        mapStore.put(servletContextMapCacheName,              new ConcurrentMapPolicy(servletContextMapCacheName,              ConcurrentMapType.Simple,       true, ThreadLocalOption.NoThreadLocal, 16, 4,   0, 0.75f, 0, 0));
        // Weak-identity LRU map limited to 256 entries, checked for stale keys every 30000.
        mapStore.put(objectToBlameKeyMapName,                 new ConcurrentMapPolicy(objectToBlameKeyMapName,                 ConcurrentMapType.CappedWeakIdentity, true, ThreadLocalOption.NoThreadLocal, 16, 256, 0, 0.75f, 30000, 0));
        mapStore.put(statementToBlameKeyMapName,              new ConcurrentMapPolicy("statementToBlameKey",                   ConcurrentMapType.CappedWeakIdentity, true, ThreadLocalOption.NoThreadLocal, 16, 50, 0, 0.75f, 3000, 0));
        mapStore.put(statementToSQLMapName,                   new ConcurrentMapPolicy("statementToSql",                        ConcurrentMapType.CappedWeakIdentity, true, ThreadLocalOption.NoThreadLocal, 16, 50, 0, 0.75f, 3000, 0));
        // The cap comes from sMaxPreparedAndCallableStatementsMonitored, so it is 1024 as the
        // static field is initialized.
        mapStore.put(prepAndCallableStmtToSQLMapName,         new ConcurrentMapPolicy(prepAndCallableStmtToSQLMapName,         ConcurrentMapType.CappedWeakIdentity, true, ThreadLocalOption.NoThreadLocal, 16, sMaxPreparedAndCallableStatementsMonitored, 0, 0.75f, 3000, 0));
        // Weak map with initial size 50 and no thread-local part. Its stale check runs every 30000
        // once started.
        mapStore.put(rawToNormMapName,                        new ConcurrentMapPolicy("rawToNormalized",                       ConcurrentMapType.Weak,               true, ThreadLocalOption.NoThreadLocal, 16, 50, 0, 0.75f, 30000, 0));
        mapStore.put(connToNameMapName,                       new ConcurrentMapPolicy("connectionToName",                      ConcurrentMapType.CappedWeakIdentity, true, ThreadLocalOption.NoThreadLocal, 16, 50, 0, 0.75f, 30000, 0));
        mapStore.put(connectionToURLMapName,                  new ConcurrentMapPolicy("connectionToURL",                       ConcurrentMapType.CappedWeakIdentity, true, ThreadLocalOption.NoThreadLocal, 16, 300, 0, 0.75f, 1000, 0));
        mapStore.put(httpURLConnectionToStatusInfoName,       new ConcurrentMapPolicy("httpURLConnectionToStatusInfo",         ConcurrentMapType.CappedWeakIdentity, true, ThreadLocalOption.NoThreadLocal, 16, 300, 0, 0.75f, 1000, 0));
        mapStore.put(jmsConsumerToDestinationName,            new ConcurrentMapPolicy("jmsConsumerToDestination",              ConcurrentMapType.CappedWeakIdentity, true, ThreadLocalOption.NoThreadLocal, 16, 1000, 0, 0.75f, 1000, 0));
        mapStore.put(sqlWrappedObjectToWrapperMapName,        new ConcurrentMapPolicy("SQLWrappedObjectToWrapperMap",          ConcurrentMapType.WeakIdentity,       true, ThreadLocalOption.NoThreadLocal, 16, 50,   0, 0.75f, 1000, 0));
        mapStore.put(urlToFormatStringName,                   new ConcurrentMapPolicy("urlToFormatString",                     ConcurrentMapType.Capped,             true, ThreadLocalOption.NoThreadLocal, 16, 500, 0, 0.75f, 30000, 0));
        // Aging map whose time to live is twice its stale check frequency: 120000 against 60000.
        mapStore.put(sustainabilityMetricsName,               new ConcurrentMapPolicy("sustainabilityMetrics",                 ConcurrentMapType.Aging,              true, ThreadLocalOption.NoThreadLocal, 16, 128, 50, 0.75f, 60000, (2 * 60000))); 
        // Simple singleton starting at 5000 entries. The thread-local size of 1000 is still passed
        // to the map even though the thread-local flag is false.
        mapStore.put(agentMetricPoolName,                 new ConcurrentMapPolicy("AgentMetricPool", ConcurrentMapType.Simple,true, ThreadLocalOption.NoThreadLocal, 16, 5000, 1000, 0.75f, 0, 0));
        mapStore.put(managedSocketInputName,                  new ConcurrentMapPolicy("managedSocketInput",                    ConcurrentMapType.CappedWeakIdentity, true, ThreadLocalOption.NoThreadLocal, 16, 300, 0, 0.75f, 1000, 0));
        mapStore.put(managedSocketOutputName,                 new ConcurrentMapPolicy("managedSocketOutput",                   ConcurrentMapType.CappedWeakIdentity, true, ThreadLocalOption.NoThreadLocal, 16, 300, 0, 0.75f, 1000, 0));
        mapStore.put(stalledThreadsName,                      new ConcurrentMapPolicy("StalledThreads",                        ConcurrentMapType.WeakIdentity,       true, ThreadLocalOption.NoThreadLocal, 16, 50, 0, 0.75f, 1000, 0));
        mapStore.put(reportedStalledThreadsName,              new ConcurrentMapPolicy("ReportedStalledThreads",                ConcurrentMapType.WeakIdentity,       true, ThreadLocalOption.NoThreadLocal, 16, 50, 0, 0.75f, 1000, 0));
        mapStore.put(reportingStallInvocationDataName,        new ConcurrentMapPolicy("ReportingStallInvocationData",          ConcurrentMapType.WeakIdentity,       true, ThreadLocalOption.NoThreadLocal, 16, 50, 0, 0.75f, 1000, 0));
        // Weak-identity LRU map with the largest cap among the built-in capped policies, 5000
        // entries.
        mapStore.put(deepStackName,                           new ConcurrentMapPolicy("DeepStack",                             ConcurrentMapType.CappedWeakIdentity, true, ThreadLocalOption.NoThreadLocal, 16, 5000, 0, 0.75f, 1000, 0));
        mapStore.put(probeCollectorDataName,                  new ConcurrentMapPolicy("ProbeCollectorData",                    ConcurrentMapType.Capped,             true, ThreadLocalOption.NoThreadLocal, 16, 500, 0, 0.75f, 10000, 0));
        // Same cap as ProbeCollectorData, but with a stale check frequency of 100000. A Capped map
        // never receives that frequency.
        mapStore.put(probeCollectorMethodCacheName,           new ConcurrentMapPolicy("ProbeCollectorMethodCache",             ConcurrentMapType.Capped,             true, ThreadLocalOption.NoThreadLocal, 16, 500, 0, 0.75f, 100000, 0));
        // Simple singleton starting at 100 entries. Only a feedback channel is attached to it at
        // start.
        mapStore.put(tracedSocketsMapName,                    new ConcurrentMapPolicy("TracedSockets",                         ConcurrentMapType.Simple,             true, ThreadLocalOption.NoThreadLocal, 16, 100, 0, 0.75f, 0, 0));
        mapStore.put(ejbHelpersMapName,                       new ConcurrentMapPolicy("EJBHelpers",                            ConcurrentMapType.CappedWeakIdentity, true, ThreadLocalOption.NoThreadLocal, 16, 100, 0, 0.75f, 1000, 0));
        mapStore.put(servletHelpersMapName,                   new ConcurrentMapPolicy("ServletHelpers",                        ConcurrentMapType.CappedWeakIdentity, true, ThreadLocalOption.NoThreadLocal, 16, 100, 0, 0.75f, 1000, 0));
        mapStore.put(servletObjectsMapName,                   new ConcurrentMapPolicy("ServletObjects",                        ConcurrentMapType.CappedWeakIdentity, true, ThreadLocalOption.NoThreadLocal, 16, 100, 0, 0.75f, 1000, 0));
        mapStore.put(brtmInvocationDataObjectToMethodMapName, new ConcurrentMapPolicy("BrtmInvocationDataObjectToMethod",         ConcurrentMapType.CappedWeakIdentity, true, ThreadLocalOption.NoThreadLocal, 16, 100, 0, 0.75f, 1000, 0));
        mapStore.put(dataSourceConnectionCacheName,           new ConcurrentMapPolicy("DataSourceConnectionCache",             ConcurrentMapType.WeakIdentity,       true, ThreadLocalOption.NoThreadLocal, 16, 50, 0, 0.75f, 1000, 0));
        mapStore.put(brtmClassLoaderHelpersName,              new ConcurrentMapPolicy("BrtmClassLoaderHelpers",                ConcurrentMapType.CappedWeakIdentity, true, ThreadLocalOption.NoThreadLocal, 16, 100, 0, 0.75f, 1000, 0));
        
        // URL groups
        mapStore.put(frontendUrlGroupName,         new ConcurrentMapPolicy("FrontendUrlGroups", ConcurrentMapType.Simple, true, ThreadLocalOption.NoThreadLocal, 16, 50, 0, 0.75f, 1000, 0));
        // Simple policies get only feedback at start, so the 1000 frequency here is never used.
        mapStore.put(backendUrlGroupName,          new ConcurrentMapPolicy("BackendUrlGroups",  ConcurrentMapType.Simple, true, ThreadLocalOption.NoThreadLocal, 16, 50, 0, 0.75f, 1000, 0));
        mapStore.put(wsmNamespaceUrlGroupName,     new ConcurrentMapPolicy("WebservicesNamespaceUrlGroups",  ConcurrentMapType.Simple, true, ThreadLocalOption.NoThreadLocal, 16, 50, 0, 0.75f, 1000, 0));
		
        // Aging map that checks every 60000 and gives entries a time to live of 120000.
        mapStore.put(probeStatementCacheName,                 new ConcurrentMapPolicy("ProbeStatementCache", ConcurrentMapType.Aging, true, ThreadLocalOption.NoThreadLocal, 16, 500, 50, 0.75f, (1*60000), (2*60000)));
        // Capped singleton limited to 500 entries, used through the capped getters.
        mapStore.put(identicalErrorsCacheName,                new ConcurrentMapPolicy("IdenticalErrorsCache", ConcurrentMapType.Capped, true, ThreadLocalOption.NoThreadLocal, 16, 500, 0, 0.75f, 30000, 0));

        // WSM Util Method Cache
        mapStore.put(wsmUtilMethodCacheName,                   new ConcurrentMapPolicy(wsmUtilMethodCacheName,     ConcurrentMapType.Capped, true, ThreadLocalOption.NoThreadLocal, 16, 64, 0, 0.75f, 1000, 0));
        
        // WSM Util Field Cache
        mapStore.put(wsmUtilFieldCacheName,                   new ConcurrentMapPolicy(wsmUtilFieldCacheName,     ConcurrentMapType.Capped, true, ThreadLocalOption.NoThreadLocal, 16, 64, 0, 0.75f, 1000, 0));
        
        // Generic Method Cache
        mapStore.put(genericMethodCacheName,                   new ConcurrentMapPolicy(genericMethodCacheName,     ConcurrentMapType.Capped, true, ThreadLocalOption.NoThreadLocal, 16, 64, 0, 0.75f, 1000, 0));
        
        // Generic Field Cache
        mapStore.put(genericFieldCacheName,                   new ConcurrentMapPolicy(genericFieldCacheName,     ConcurrentMapType.Capped, true, ThreadLocalOption.NoThreadLocal, 16, 64, 0, 0.75f, 1000, 0));
        
        // Generic Class Cache
        mapStore.put(genericClassCacheName,               new ConcurrentMapPolicy(genericClassCacheName,      ConcurrentMapType.Capped, true, ThreadLocalOption.NoThreadLocal, 16, 64, 0, 0.75f, 1000, 0));
	}

    /**
     * Static, so all factory instances share one registry. Each constructor's loadPolicies
     * replaces the built-in entries, and with them any singleton maps an earlier instance built
     * for those names.
     */
    private static HashMap<String, ConcurrentMapPolicy> mapStore = new HashMap<String, ConcurrentMapPolicy>();

    /**
     * Applies property overrides for name to p and stores it, replacing any policy of that name.
     * For a singleton it then builds the map and wrapper and starts stale checking at once, so an
     * added policy needs no later startConcurrentMapFactory call. updatePolicy reads the static
     * fProperties, so this expects a factory created with properties. The feedback channel
     * receives override messages and is handed to the map.
     */
    public synchronized void addMapPolicy(String name, ConcurrentMapPolicy p, IModuleFeedbackChannel feedback, IntervalHeartbeat beat)
    {
        updatePolicy(name, p, feedback);
        mapStore.put(name, p);
        if (p.fIsSingleton)
            {
                p.fMap = createNewConcurrentMap(p);
                p.fJava14Map = createNewJava14MapWrapper(p);
                startStaleCheckingOnConcurrentMap(p, feedback, beat);
            }
    }

    /**
     * Builds the built-in policies without applying overrides. The static fProperties keeps
     * whatever an earlier instance assigned.
     */
    public ConcurrentMapFactory()
    {
        loadPolicies();

        // Call this last
        createSingletonMaps();
    }

    /**
     * Overrides have to be applied before createSingletonMaps because a map's sizes are fixed when
     * it is built. Stale checks do not start until startConcurrentMapFactory is called.
     */
    public ConcurrentMapFactory(IModuleFeedbackChannel feedback, IndexedProperties properties)
    {
        loadPolicies();
        setProperties(properties,feedback);
        // Call this last
        createSingletonMaps();
    }

    /**
     * Shared by all instances. It is assigned by setProperties and read by getProperty and
     * updatePolicy.
     */
    private static IndexedProperties fProperties;

    /**
     * Stores the properties first because updatePolicies reads them through fProperties.
     */
    private void setProperties(IndexedProperties properties, IModuleFeedbackChannel feedback)
    {
        fProperties = properties;
        updatePolicies(feedback);
    }

    /**
     * Hands the feedback channel to each singleton's shared map and starts its aging or stale
     * check on beat. It relies on createSingletonMaps having set fMap, which both constructors do.
     * Maps that getters build per call for non-singleton policies are not reached here.
     */
    public void startConcurrentMapFactory(IModuleFeedbackChannel feedback, IntervalHeartbeat beat)
    {
        Iterator i = mapStore.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry)i.next();
            ConcurrentMapPolicy p = (ConcurrentMapPolicy)e.getValue();
            if (p.fIsSingleton)
                startStaleCheckingOnConcurrentMap(p, feedback, beat);
        }
    }


    /**
     * Builds each singleton's map first and then its wrapper, because the wrapper is created from
     * p.fMap. Non-singleton policies keep a null fMap, which also keeps them out of the health
     * report.
     */
    private void createSingletonMaps()
    {
        Iterator i = mapStore.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry)i.next();
            ConcurrentMapPolicy p = (ConcurrentMapPolicy)e.getValue();
            if (p.fIsSingleton)
            {
                p.fMap = createNewConcurrentMap(p);
                p.fJava14Map = createNewJava14MapWrapper(p);
            }
        }
    }

    /**
     * Any type not matched above, including Simple, reaches the last return. For SocketMapCache
     * (Weak, 16, 1000, 11, 0.75, 30000) this builds a ConcurrentWeakThreadLocalHashMap with
     * thread-local flag false, initial size 1000, thread-local size 11, load factor 0.75, stale
     * frequency 30000 and concurrency 16. Capped kinds receive only the concurrency level and the
     * initial size, in that order.
     */
    private Map createNewConcurrentMap(ConcurrentMapPolicy p)
    {
        if (p.fType == ConcurrentMapType.Aging)
            return new ConcurrentAgingThreadLocalHashMap(null, null, p.fThreadLocalOption != ThreadLocalOption.NoThreadLocal,
                        p.fInitialSize, p.fInitialThreadLocalSize, p.fLoadFactor,p.fTimeToLive, p.fStaleCheckFrequency, p.fNumConcurrentThreads);
        else if (p.fType == ConcurrentMapType.WeakIdentity)
            return new ConcurrentWeakIdentityThreadLocalHashMap(null, null, p.fThreadLocalOption != ThreadLocalOption.NoThreadLocal,
                        p.fInitialSize, p.fInitialThreadLocalSize, p.fLoadFactor, p.fStaleCheckFrequency, p.fNumConcurrentThreads);
        else if (p.fType == ConcurrentMapType.Weak)
            return new ConcurrentWeakThreadLocalHashMap(null, null, p.fThreadLocalOption != ThreadLocalOption.NoThreadLocal,
                        p.fInitialSize, p.fInitialThreadLocalSize, p.fLoadFactor, p.fStaleCheckFrequency, p.fNumConcurrentThreads);
        else if (p.fType == ConcurrentMapType.Capped)
            return new ConcurrentHighPerformanceLRUHashMap(p.fNumConcurrentThreads, p.fInitialSize);
        else if (p.fType == ConcurrentMapType.CappedWeakIdentity)
            return new ConcurrentWeakIdentityHighPerformanceLRUHashMap(p.fNumConcurrentThreads, p.fInitialSize);
        // Simple
        return new ConcurrentThreadLocalHashMap(null, p.fThreadLocalOption != ThreadLocalOption.NoThreadLocal,
            p.fThreadLocalOption == ThreadLocalOption.ConsolidatedThreadLocal, p.fInitialSize, p.fInitialThreadLocalSize, p.fLoadFactor, p.fNumConcurrentThreads);

    }

    /**
     * Each cast matches the class createNewConcurrentMap builds for the same fType, so p.fMap must
     * have been built from this policy. Aging maps get the time to live and the frequency, while
     * the three weak kinds get only the frequency. Simple and Capped maps receive just the
     * feedback channel.
     */
    private void startStaleCheckingOnConcurrentMap(ConcurrentMapPolicy p, IModuleFeedbackChannel feedback, IntervalHeartbeat beat)
    {
        if (p.fType == ConcurrentMapType.Aging) {
            ConcurrentAgingThreadLocalHashMap map = (ConcurrentAgingThreadLocalHashMap)p.fMap;
            map.setFeedback(feedback);
            map.startAging(beat, p.fTimeToLive, p.fStaleCheckFrequency);
        }
        if (p.fType == ConcurrentMapType.WeakIdentity) {
            ConcurrentWeakIdentityThreadLocalHashMap map = (ConcurrentWeakIdentityThreadLocalHashMap)p.fMap;
            map.setFeedback(feedback);
            map.startStaleCheck(beat, p.fStaleCheckFrequency);
        }
        if (p.fType == ConcurrentMapType.CappedWeakIdentity) {
            ConcurrentWeakIdentityHighPerformanceLRUHashMap map = (ConcurrentWeakIdentityHighPerformanceLRUHashMap)p.fMap;
            map.setFeedback(feedback);
            map.startStaleCheck(beat, p.fStaleCheckFrequency);
        }
        if (p.fType == ConcurrentMapType.Weak) {
            ConcurrentWeakThreadLocalHashMap map = (ConcurrentWeakThreadLocalHashMap)p.fMap;
            map.setFeedback(feedback);
            map.startStaleCheck(beat, p.fStaleCheckFrequency);
        }
        if (p.fType == ConcurrentMapType.Simple)
            ((ConcurrentThreadLocalHashMap)p.fMap).setFeedback(feedback);
        if (p.fType == ConcurrentMapType.Capped)
            ((ConcurrentHighPerformanceLRUHashMap)p.fMap).setFeedback(feedback);
    }

    /**
     * Requires p.fMap to be built already. The wrapper refers to that same map, so writes through
     * either one are seen by both.
     */
    private Map createNewJava14MapWrapper(ConcurrentMapPolicy p)
    {
        if (p.fType == ConcurrentMapType.Aging)
            return new Java14AgingMapWrapper((ConcurrentAgingThreadLocalHashMap)p.fMap);
        else if (p.fType == ConcurrentMapType.WeakIdentity)
            return new Java14WeakIdentityMapWrapper((ConcurrentWeakIdentityThreadLocalHashMap)p.fMap);
        else if (p.fType == ConcurrentMapType.CappedWeakIdentity)
            return new Java14CappedWeakIdentityMapWrapper((ConcurrentWeakIdentityHighPerformanceLRUHashMap)p.fMap);
        else if (p.fType == ConcurrentMapType.Weak)
            return new Java14WeakMapWrapper((ConcurrentWeakThreadLocalHashMap)p.fMap);
        else if (p.fType == ConcurrentMapType.Capped)
            return new Java14CappedMapWrapper((ConcurrentHighPerformanceLRUHashMap)p.fMap);
        else
            return new Java14MapWrapper((ConcurrentThreadLocalHashMap)p.fMap);
    }

    /**
     * Returns a Map optimized for concurrency.
     */
    public Map getConcurrentMap(String name)
    {
        // A plain HashMap lookup; an unknown name yields null instead of an exception.
        ConcurrentMapPolicy p = mapStore.get(name);
        if (p == null)
            return null;
        // Accepts only Simple and Capped names. Other kinds have their own getters and yield null
        // here.
        if ((p.fType != ConcurrentMapType.Simple) && (p.fType != ConcurrentMapType.Capped))
            return null;
        // A singleton returns the wrapper built by createSingletonMaps or addMapPolicy, the same
        // object on every call.
        if (p.fIsSingleton) {
            return p.fJava14Map;
        }
        // A non-singleton gets a new map and wrapper on every call, so callers must keep the
        // reference to see their own entries again.
        if (p.fType == ConcurrentMapType.Capped)
            return new Java14CappedMapWrapper((ConcurrentHighPerformanceLRUHashMap)createNewConcurrentMap(p));
        return new Java14MapWrapper((ConcurrentThreadLocalHashMap)createNewConcurrentMap(p));
    }

    /**
     * Does exactly the same thing as getConcurrentMap(), but returns a Map of type IAgedMap.
     */
    public IAgedMap getConcurrentAgingMap(String name)
    {
        ConcurrentMapPolicy p = mapStore.get(name);
        if (p == null)
            return null;
        if (p.fType != ConcurrentMapType.Aging)
            return null;
        // For an Aging policy createNewJava14MapWrapper stored a Java14AgingMapWrapper, so this
        // cast holds.
        if (p.fIsSingleton)
            return (Java14AgingMapWrapper)p.fJava14Map;
        // Maps built here bypass startConcurrentMapFactory, so no aging runs on them unless the
        // caller starts it.
        return new Java14AgingMapWrapper((ConcurrentAgingThreadLocalHashMap)createNewConcurrentMap(p));
    }

    /**
     * Does exactly the same thing as getConcurrentMap(), but returns a Map of type IWeakIdentityMap.
     */
    public IWeakIdentityMap getConcurrentWeakIdentityMap(String name)
    {
        ConcurrentMapPolicy p = mapStore.get(name);
        if (p == null)
            return null;
        if (p.fType != ConcurrentMapType.WeakIdentity)
            return null;
        // For a WeakIdentity policy the stored wrapper is a Java14WeakIdentityMapWrapper.
        if (p.fIsSingleton)
            return (Java14WeakIdentityMapWrapper)p.fJava14Map;
        return new Java14WeakIdentityMapWrapper((ConcurrentWeakIdentityThreadLocalHashMap)createNewConcurrentMap(p));
    }

    /**
     * Does exactly the same thing as getConcurrentWeakIdentityMap(), but returns a Map further capable of
     * limiting the number of entries.
     */
    public IWeakIdentityMap getConcurrentCappedWeakIdentityMap(String name)
    {
        ConcurrentMapPolicy p = mapStore.get(name);
        if (p == null)
            return null;
        if (p.fType != ConcurrentMapType.CappedWeakIdentity)
            return null;
        // Java14CappedWeakIdentityMapWrapper implements IWeakIdentityMap, so the stored wrapper
        // can be returned through this interface.
        if (p.fIsSingleton)
            return (IWeakIdentityMap)p.fJava14Map;
        return new Java14CappedWeakIdentityMapWrapper((ConcurrentWeakIdentityHighPerformanceLRUHashMap)createNewConcurrentMap(p));
    }

    /**
     * Does exactly the same thing as getConcurrentMap(), but returns a Map further capable of
     * limiting the number of entries.
     */
    public Map getConcurrentCappedMap(String name)
    {
        ConcurrentMapPolicy p = mapStore.get(name);
        if (p == null)
            return null;
        if (p.fType != ConcurrentMapType.Capped)
            return null;
        // The stored wrapper for a Capped policy is a Java14CappedMapWrapper, which is also an
        // IConcurrentMap.
        if (p.fIsSingleton)
            return p.fJava14Map;
        return new Java14CappedMapWrapper((ConcurrentHighPerformanceLRUHashMap)createNewConcurrentMap(p));
    }


    /**
     * This method returns a Map intended to be used to expose sockets for looking up input and output streams.
     * @param name Name of the map policy. For this method, the given policy should be set to ConcurrentMapType.Weak
     */
    public IWeakMap getConcurrentWeakMap(String name)
    {
        ConcurrentMapPolicy p = mapStore.get(name);
        if (p == null)
            return null;
        if (p.fType != ConcurrentMapType.Weak)
            return null;
        // For a Weak policy the stored wrapper is a Java14WeakMapWrapper.
        if (p.fIsSingleton)
            return (Java14WeakMapWrapper)p.fJava14Map;
        return new Java14WeakMapWrapper((ConcurrentWeakThreadLocalHashMap)createNewConcurrentMap(p));
    }

    /**
     * The generic getters return the underlying map rather than a wrapper. For a singleton it is
     * the same object the wrapper getters expose. The type parameters are not checked, because the
     * cast is unchecked.
     */
    public <K, V> ConcurrentThreadLocalHashMap<K, V> getConcurrentHashMap(String name)
    {
        ConcurrentMapPolicy p = mapStore.get(name);
        if (p == null)
            return null;
        if (p.fType != ConcurrentMapType.Simple)
            return null;
        if (p.fIsSingleton)
            return (ConcurrentThreadLocalHashMap)p.fMap;
        return (ConcurrentThreadLocalHashMap)createNewConcurrentMap(p);
    }

    /**
     * For a singleton this is the map startConcurrentMapFactory sets aging on. A new map built
     * here has no aging started.
     */
    public <K, V> ConcurrentAgingThreadLocalHashMap<K, V> getConcurrentAgingHashMap(String name)
    {
        ConcurrentMapPolicy p = mapStore.get(name);
        if (p == null)
            return null;
        if (p.fType != ConcurrentMapType.Aging)
            return null;
        if (p.fIsSingleton)
            return (ConcurrentAgingThreadLocalHashMap)p.fMap;
        return (ConcurrentAgingThreadLocalHashMap)createNewConcurrentMap(p);
    }

    /**
     * Same lookup rules as getConcurrentWeakIdentityMap, returning the map itself.
     */
    public <K, V> ConcurrentWeakIdentityThreadLocalHashMap<K, V> getConcurrentWeakIdentityHashMap(String name)
    {
        ConcurrentMapPolicy p = mapStore.get(name);
        if (p == null)
            return null;
        if (p.fType != ConcurrentMapType.WeakIdentity)
            return null;
        if (p.fIsSingleton)
            return (ConcurrentWeakIdentityThreadLocalHashMap)p.fMap;
        return (ConcurrentWeakIdentityThreadLocalHashMap)createNewConcurrentMap(p);
    }

    /**
     * Same lookup rules as getConcurrentWeakMap, returning the map itself.
     */
    public <K, V> ConcurrentWeakThreadLocalHashMap<K, V> getConcurrentWeakHashMap(String name)
    {
        ConcurrentMapPolicy p = mapStore.get(name);
        if (p == null)
            return null;
        if (p.fType != ConcurrentMapType.Weak)
            return null;
        if (p.fIsSingleton)
            return (ConcurrentWeakThreadLocalHashMap)p.fMap;
        return (ConcurrentWeakThreadLocalHashMap)createNewConcurrentMap(p);
    }

    /**
     * Returns the raw LRU map, whose initial size from the policy was passed as its size argument.
     */
    public <K, V> ConcurrentHighPerformanceLRUHashMap<K, V> getConcurrentCappedHashMap(String name)
    {
        ConcurrentMapPolicy p = mapStore.get(name);
        if (p == null)
            return null;
        if (p.fType != ConcurrentMapType.Capped)
            return null;
        if (p.fIsSingleton)
            return (ConcurrentHighPerformanceLRUHashMap)p.fMap;
        return (ConcurrentHighPerformanceLRUHashMap)createNewConcurrentMap(p);
    }

    /**
     * Returns the raw weak-identity LRU map. For a singleton it is also reachable through
     * getConcurrentCappedWeakIdentityMap.
     */
    public <K, V> ConcurrentWeakIdentityHighPerformanceLRUHashMap<K, V> getConcurrentCappedWeakIdentityHashMap(String name)
    {
        ConcurrentMapPolicy p = mapStore.get(name);
        if (p == null)
            return null;
        if (p.fType != ConcurrentMapType.CappedWeakIdentity)
            return null;
        if (p.fIsSingleton)
            return (ConcurrentWeakIdentityHighPerformanceLRUHashMap)p.fMap;
        return (ConcurrentWeakIdentityHighPerformanceLRUHashMap)createNewConcurrentMap(p);
    }


    /**
     * Adapts a ConcurrentThreadLocalHashMap to IConcurrentMap by forwarding each call, holding no
     * state besides the map. It is also the base for the aging, weak-identity and weak wrappers,
     * which pass their more specific map to it.
     */
    private static class Java14MapWrapper implements IConcurrentMap
    {
        final ConcurrentThreadLocalHashMap fMap;

        Java14MapWrapper(ConcurrentThreadLocalHashMap map)
        {
            fMap = map;
        }

        public void clear()
            {
            fMap.clear();
        }

        public boolean containsKey(Object key)
            {
            return fMap.containsKey(key);
        }

        public boolean containsValue(Object value)
            {
            return fMap.containsValue(value);
        }

        public Set entrySet()
            {
            return fMap.entrySet();
        }

        public Object get(Object key)
            {
            return fMap.get(key);
        }

        public boolean isEmpty()
            {
            return fMap.isEmpty();
        }

        public Set keySet()
            {
            // The cast requires the runtime map to be an AbstractMap; otherwise this call throws
            // ClassCastException.
            return ((AbstractMap)fMap).keySet();
        }

        public Object put(Object key, Object value)
            {
            return fMap.put(key, value);
        }

        public void putAll(Map m)
            {
            fMap.putAll(m);
        }

        public Object remove(Object key)
            {
            return fMap.remove(key);
        }

        public int size()
            {
            return fMap.size();
        }

        public Collection values()
            {
            return fMap.values();
        }

        /**
         * Forwards to the map's own putIfAbsent, so the result is whatever that map returns for an
         * existing key.
         */
        public Object putIfAbsent(Object key, Object value)
            {
            return fMap.putIfAbsent(key, value);
        }

    }

    /**
     * The base field and fAgingMap refer to one map, so inherited Map calls and the aged calls see
     * the same entries.
     */
    private static class Java14AgingMapWrapper extends Java14MapWrapper implements IAgedMap
    {
        final ConcurrentAgingThreadLocalHashMap fAgingMap;

        Java14AgingMapWrapper(ConcurrentAgingThreadLocalHashMap map)
        {
            super(map);
            // super(map) must come first in Java, so the null check runs after the base
            // constructor has stored the reference. The throw still keeps the object from being
            // returned.
            if (map == null)
                throw new IllegalArgumentException("Map can't be null");
            fAgingMap = map;
        }

        public Object addAged(Object key, Object value)
            {
            return fAgingMap.putAged(key, value);
        }

        public Object getAged(Object key)
            {
            // Expects values in the aging map to be DatedValue holders and returns their content,
            // or null when the key is absent. The inherited get returns the holder itself.
            DatedValue dv = (DatedValue)fAgingMap.get(key);
            if (dv != null)
                return dv.get();
            return null;
        }

        /**
         * Listener registration goes straight to the aging map, which is the object that
         * startAging drives.
         */
        public void addListenerOnAged(IListenerOnAging listener)
            {
            fAgingMap.addListenerOnAging(listener);
        }
        public void removeListenerOnAged(IListenerOnAging listener)
            {
            fAgingMap.removeListenerOnAging(listener);
        }

        /**
         * Forwards to putAgedIfAbsent, so any existing entry is left unchanged according to that
         * map's rules.
         */
        public Object addAgedIfAbsent(Object key, Object value)
            {
            return fAgingMap.putAgedIfAbsent(key, value);
        }

    }

    /**
     * Implements IConcurrentMap and ICappedMap directly instead of extending Java14MapWrapper,
     * because its map is a ConcurrentHighPerformanceLRUHashMap.
     */
    private static class Java14CappedMapWrapper implements IConcurrentMap, ICappedMap
    {
        final ConcurrentHighPerformanceLRUHashMap fMap;

        Java14CappedMapWrapper(ConcurrentHighPerformanceLRUHashMap map)
        {
            if (map == null)
                throw new IllegalArgumentException("Map can't be null");
            fMap = map;
        }

        public void setCallback(IOnEntryRemovedListener callback)
        {
            fMap.setCallback(callback);
        }

        /**
         * Forwards the per-entry visitor. getConcurrentMapHealthStatus uses the same visit on the
         * raw map.
         */
        public void iterateThrougEntries(IOperateOnEntry delegate)
        {
            fMap.iterateThrougEntries(delegate);
        }

        /**
         * Forwards the new limit to the LRU map, whose limit started at the policy's initial size.
         */
        public void increaseMaxSize(int newMaxSize)
        {
            fMap.increaseMaxSize(newMaxSize);
        }

        public void clear()
            {
            fMap.clear();
        }

        public boolean containsKey(Object key)
            {
            return fMap.containsKey(key);
        }

        public boolean containsValue(Object value)
            {
            return fMap.containsValue(value);
        }

        public Set entrySet()
            {
            return fMap.entrySet();
        }

        public Object get(Object key)
            {
            return fMap.get(key);
        }

        public boolean isEmpty()
            {
            return fMap.isEmpty();
        }

        public Set keySet()
            {
            return fMap.keySet();
        }

        public Object put(Object key, Object value)
            {
            return fMap.put(key, value);
        }

        public void putAll(Map m)
            {
            fMap.putAll(m);
        }

        public Object remove(Object key)
            {
            return fMap.remove(key);
        }

        public int size()
            {
            return fMap.size();
        }

        public Collection values()
            {
            return fMap.values();
        }

        public Object putIfAbsent(Object key, Object value)
            {
            return fMap.putIfAbsent(key, value);
        }

    }


    /**
     * Adds the weak-key calls to the base wrapper, using the same map the base holds.
     */
    private static class Java14WeakIdentityMapWrapper extends Java14MapWrapper implements IWeakIdentityMap
    {
        final ConcurrentWeakIdentityThreadLocalHashMap fWeakIdentityMap;

        Java14WeakIdentityMapWrapper(ConcurrentWeakIdentityThreadLocalHashMap map)
        {
            super(map);
            if (map == null)
                throw new IllegalArgumentException("Map can't be null");
            fWeakIdentityMap = map;
        }

        public boolean containsWeakKey(Object key)
            {
            return fWeakIdentityMap.containsWeakKey(key);
        }

        public Object getWeak(Object key)
            {
            return fWeakIdentityMap.getWeak(key);
        }

        public Object putWeak(Object key, Object value)
            {
            return fWeakIdentityMap.putWeak(key, value);
        }

        public Object removeWeak(Object key)
            {
            return fWeakIdentityMap.removeWeak(key);
        }

        public void iterateThrougEntries(ICappedMap.IOperateOnEntry delegate)
        {
        }

        /**
         * Reports the map's plain size.
         */
        public int getSize()
        {
           return fWeakIdentityMap.size(); 
        }

    }

    /**
     * super(map) passes the same object, so the inherited Map methods and these overrides act on
     * one map. getSize uses deepSize rather than size.
     */
    private static class Java14CappedWeakIdentityMapWrapper extends Java14CappedMapWrapper implements IWeakIdentityMap, ICappedMap
    {
        final ConcurrentWeakIdentityHighPerformanceLRUHashMap fWeakIdentityMap;

        Java14CappedWeakIdentityMapWrapper(ConcurrentWeakIdentityHighPerformanceLRUHashMap map)
        {
            super(map);
            if (map == null)
                throw new IllegalArgumentException("Map can't be null");
            fWeakIdentityMap = map;
        }

        public boolean containsWeakKey(Object key)
            {
            return fWeakIdentityMap.containsWeakKey(key);
        }

        public Object getWeak(Object key)
            {
            return fWeakIdentityMap.getWeak(key);
        }

        public Object putWeak(Object key, Object value)
            {
            return fWeakIdentityMap.putWeak(key, value);
        }

        public int getSize()
        {
           return fWeakIdentityMap.deepSize(); 
        }


        /**
         * Overrides the inherited forwarding but reaches the same instance through
         * fWeakIdentityMap.
         */
        public void setCallback(IOnEntryRemovedListener callback)
        {
            fWeakIdentityMap.setCallback(callback);
        }

        public void iterateThrougEntries(IOperateOnEntry delegate)
        {
            fWeakIdentityMap.iterateThrougEntries(delegate);
        }

        public Object removeWeak(Object key)
            {
            return fWeakIdentityMap.removeWeak(key);
        }

        /**
         * Goes to the same map the inherited increaseMaxSize would use, so either path changes one
         * limit.
         */
        public void increaseMaxSize(int newMaxSize)
        {
            fWeakIdentityMap.increaseMaxSize(newMaxSize);
        }

    }

    /**
     * Adds the weak-key calls to the base wrapper for a ConcurrentWeakThreadLocalHashMap.
     */
    private static class Java14WeakMapWrapper extends Java14MapWrapper implements IWeakMap
    {
        final ConcurrentWeakThreadLocalHashMap fWeakMap;

        Java14WeakMapWrapper(ConcurrentWeakThreadLocalHashMap map)
        {
            super(map);
            if (map == null)
                throw new IllegalArgumentException("Map can't be null");
            fWeakMap = map;
        }

        public boolean containsWeakKey(Object key)
            {
            return fWeakMap.containsWeakKey(key);
        }

        public Object getWeak(Object key)
            {
            return fWeakMap.getWeak(key);
        }

        public Object putWeak(Object key, Object value)
            {
            return fWeakMap.putWeak(key, value);
        }

        public Object removeWeak(Object key)
            {
            return fWeakMap.removeWeak(key);
        }
    }


    /**
     * Settings describing how a named concurrent map is created.
     */
    public static class ConcurrentMapPolicy
    {
        String fName;
        ConcurrentMapType fType;
        /**
         * When true, one map is built when the policy is loaded or added and then shared; when
         * false, each getter call builds a new map.
         */
        boolean fIsSingleton;
        ThreadLocalOption fThreadLocalOption;
        /**
         * Passed as the last argument to the thread-local maps and as the first to the LRU maps.
         */
        int fNumConcurrentThreads;
        /**
         * For the Capped kinds this is the size passed to the LRU map and reported as its
         * capacity.
         */
        int fInitialSize;
        /**
         * Used only by the thread-local map kinds.
         */
        int fInitialThreadLocalSize;
        /**
         * Given to startAging and startStaleCheck; Simple and Capped maps never receive it.
         */
        int fStaleCheckFrequency;
        /**
         * Reaches only Aging maps, both at construction and in startAging.
         */
        int fTimeToLive;
        float fLoadFactor;
        /**
         * Set only for singleton policies; it stays null for the others.
         */
        Map fMap;
        /**
         * The wrapper around fMap, built right after it and returned by the interface-typed
         * getters.
         */
        Map fJava14Map;

        /**
         * Defaults for a policy known only by name: a non-singleton Simple map with 8 concurrency,
         * initial size 64, thread-local size 8 and load factor 0.75.
         */
        ConcurrentMapPolicy(String name)
        {
            this(name, ConcurrentMapType.Simple, false, ThreadLocalOption.NoThreadLocal, 8, 64, 8, 0.75f, 3000, 36000000); // 10 hours
        }

        /**
         * Stores each value as given; nothing is checked, so sizes and times are used exactly as
         * passed.
         */
        public ConcurrentMapPolicy(String name, ConcurrentMapType type, boolean isSingleton,
                ThreadLocalOption threadLocalOption, int numConcurrentThreads,
                int initialSize, int initialThreadLocalSize, float loadFactor, int staleCheckFrequency, int timeToLive)
        {
            fName = name;
            fType = type;
            fIsSingleton = isSingleton;
            fThreadLocalOption = threadLocalOption;
            fNumConcurrentThreads = numConcurrentThreads;
            fInitialSize = initialSize;
            fInitialThreadLocalSize = initialThreadLocalSize;
            fLoadFactor = loadFactor;
            fStaleCheckFrequency = staleCheckFrequency;
            fTimeToLive = timeToLive;
        }
    }

    /**
     * Builds keys such as "concurrentMapPolicy.SocketMapCache.initialSize" from the store key.
     * Integer.MIN_VALUE marks an absent value, so only positive values are applied. Setting that
     * key to 2000 changes 1000 to 2000 and logs the change; for Capped maps this changes the size
     * limit. Type, singleton flag, thread-local option, concurrency and load factor cannot be
     * overridden here.
     */
    private void updatePolicy(String mapPolicyName, ConcurrentMapPolicy policy, IModuleFeedbackChannel feedback) {
        String prefix = "concurrentMapPolicy."+mapPolicyName;
        // initialSize
        int safeNewInitialSize = fProperties.getIntProperty(prefix+".initialSize",Integer.MIN_VALUE);
        if (safeNewInitialSize>0)
        {
            int previousValue = policy.fInitialSize;
            policy.fInitialSize = safeNewInitialSize;
            feedback.info("Chaning value for map policy "+mapPolicyName+" initial size from default of "+previousValue+" to "+safeNewInitialSize);
        }
        int safeNewThreadLocalInitialSize = fProperties.getIntProperty(prefix+".initialThreadLocalSize",Integer.MIN_VALUE);
        if (safeNewThreadLocalInitialSize>0)
        {
            int previousValue = policy.fInitialThreadLocalSize;
            policy.fInitialThreadLocalSize = safeNewThreadLocalInitialSize;
            feedback.info("Chaning value for map policy "+mapPolicyName+" initial thread local size from default of "+previousValue+" to "+safeNewThreadLocalInitialSize);
        }
        int safeNewStaleCheckFrequency = fProperties.getIntProperty(prefix+".staleCheckFrequency",Integer.MIN_VALUE);
        if (safeNewStaleCheckFrequency>0)
        {
            int previousValue = policy.fStaleCheckFrequency;
            policy.fStaleCheckFrequency = safeNewStaleCheckFrequency;
            feedback.info("Chaning value for map policy "+mapPolicyName+" stale check frequency from default of "+previousValue+" to "+safeNewStaleCheckFrequency);
        }
        int safeNewTimeToLive = fProperties.getIntProperty(prefix+".timeToLive",Integer.MIN_VALUE);
        if (safeNewTimeToLive>0)
        {
           int previousValue = policy.fTimeToLive;
           policy.fTimeToLive = safeNewTimeToLive;
           feedback.info("Chaning value for map policy "+mapPolicyName+" time to live from default of "+previousValue+" to "+safeNewTimeToLive);
        }
        
    }

    /**
     * Applies overrides to every policy currently in the store. In the two-argument constructor
     * this runs after loadPolicies and before any map is built.
     */
    private void updatePolicies(IModuleFeedbackChannel feedback)
    {
        Iterator i = mapStore.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry)i.next();
            String mapPolicyName= (String)e.getKey();
            ConcurrentMapPolicy policy = (ConcurrentMapPolicy)e.getValue();
            updatePolicy(mapPolicyName, policy, feedback);
        }
    }


    /**
     * Builds a new report on each call. Only policies with a built fMap, which are the singletons,
     * are listed. A Capped policy with initial size 500 reports start and max capacity 500, while
     * a Weak one with 1000 reports start 1000 and max 0.
     */
    public IConcurrentMapHealthStatus getConcurrentMapHealthStatus()
    {
        MyHealthStatus result = new MyHealthStatus();
        Iterator<Map.Entry<String, ConcurrentMapPolicy>> i = mapStore.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, ConcurrentMapPolicy> e = i.next();
            if (e.getValue().fMap != null) {
                MyHealthStatusItem item = new MyHealthStatusItem();
                item.fIsWeak = ((e.getValue().fType == ConcurrentMapType.CappedWeakIdentity) || (e.getValue().fType == ConcurrentMapType.Weak) || (e.getValue().fType == ConcurrentMapType.WeakIdentity));
                item.fIsAging = (e.getValue().fType == ConcurrentMapType.Aging);
                item.fIsCapped = ((e.getValue().fType == ConcurrentMapType.Capped) || (e.getValue().fType == ConcurrentMapType.CappedWeakIdentity));
                item.fMaxCapacity = (item.fIsCapped ? e.getValue().fInitialSize : 0);
                item.fStartCapacity = e.getValue().fInitialSize;
                // The instanceof test also covers CappedWeakIdentity maps, since such a map is
                // passed to Java14CappedMapWrapper as a ConcurrentHighPerformanceLRUHashMap.
                item.fSize =  (e.getValue().fMap instanceof ConcurrentHighPerformanceLRUHashMap)?((ConcurrentHighPerformanceLRUHashMap)e.getValue().fMap).deepSize() : e.getValue().fMap.size();
                item.fName = e.getKey();
                result.healthStatusItems.add(item);
                // The per-host rows are added right after the AddressMetricCache row itself.
                if (e.getKey().equals(ConcurrentMapFactory.addressMetricCacheName)) {
                    // each value of this cache is a per-host map of port entries
                    ConcurrentHighPerformanceLRUHashMap map = ((ConcurrentHighPerformanceLRUHashMap)e.getValue().fMap);
                    map.iterateThrougEntries(new MyOperateOnEntry(result));
                }
            }
        }
        return result;
    }
    /**
     * Visitor that adds one report row per entry of AddressMetricCache. Each value is cast to
     * ConcurrentHighPerformanceLRUHashMap, so every value stored there must be such a map.
     */
    private static class MyOperateOnEntry implements ICappedMap.IOperateOnEntry {
        private MyHealthStatus result;
        public MyOperateOnEntry(MyHealthStatus status) {
            this.result = status;
        }
        public void doOnEntry(Map.Entry entry) {
            ConcurrentHighPerformanceLRUHashMap map = (ConcurrentHighPerformanceLRUHashMap)entry.getValue();
            MyHealthStatusItem item = new MyHealthStatusItem();
            item.fIsWeak = false;
            item.fIsAging = false;
            item.fIsCapped = true;
            item.fMaxCapacity = sAmcMaxPort;
            item.fStartCapacity = sAmcMaxPort;
            item.fSize =  map.size();
            // A host key "db1" produces the name "AddressMetricCache|Host_db1", reported with
            // capacity sAmcMaxPort (50 by default) and the inner map's plain size.
            item.fName = ConcurrentMapFactory.addressMetricCacheName + "|Host_" + entry.getKey();
            this.result.healthStatusItems.add(item);
        }
    }
}
