/*
 * Records, each time a JDBC connection call returns a Statement, which Connection created it, in
 * the shared StatementToConnectionCache so that getConnection can later map a statement back to
 * its connection. It can also count live connections per backend and publish the counts as
 * metrics. The first tracer constructed registers a configuration property that switches counting,
 * plus one of two heartbeat behaviors: a URL-based one when SQLNameFormatterUtilities supplies a
 * connection-to-URL cache, otherwise a sharded map keyed by connection. finishTrace feeds
 * noticeConnection, removeConnection drops closed connections through the shared remover, and the
 * heartbeat periodically aggregates and publishes counts. All counting state is static and shared
 * by every tracer instance.
 */
package com.dorratra.introscope.agent.sqlagent.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.sqlagent.StatementToConnectionCache;
import com.dorratra.introscope.agent.sqlagent.StatementToConnectionMappingTracer.IOnCloseRemoveConnection;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.ICacheableInvocationDataTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.RepositoryFactory;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.agent.trace.jdbc.SQLNameFormatterUtilities;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.adt.ICappedMap;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.adt.IWeakIdentityMap;
import com.dorratra.util.adt.WeakIdentityHashMap;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.wilyassert.Assertion;

import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This tracer inserts a statement to connection mapping and optionally counts the active connections
 * per backend.
 */
public final class StatementToConnectionMappingTracer extends ASingleInstanceTracerFactory implements ICacheableInvocationDataTracerFactory {

    /**
     * Used only on the high-performance path; {0} becomes the formatted backend name, so a name
     * "X" yields "Backends|X:Active Connection Object Count".
     */
    private static final MessageFormat kFormatter = new MessageFormat("Backends|{0}:"+"Active Connection Object Count");
    private static final String kMetricFormatString = "Backends|$1:Connection Count";
    
    /**
     * Parameter key that selects the statement type of this tracer.
     */
    public static final String kStatementTypeKey = "statementtype";
    
    /** 
     * Default statement type: the connection is the invoked object
     */
    public static final int kStatementTypeDefault = 0;
    /** 
     * Statement type where the connection is the first invocation parameter
     */
    public static final int kStatementTypeOracleWrapped = 1;

    /**
     * The configuration property that turns counting of the active connections for each database or
     * backend on and off
     */
    private static final String kNoticeConnectionCountProperty = "introscope.agent.sqlagent.countActiveConnections";
    
    /** Tracer module */
    private static final Module kModule = new Module("StatementToConnectionMappingTracer");

    /**
     * The type of statement for this tracer
     */
    private final int statementType;
    
    /** The behavior that is responsible for counting connections */
    private static volatile ConnectionCountingBehavior sConnectionCountingBehavior;

    /**
     * Set instead of sConnectionCountingBehavior when a connection-to-URL cache exists; after the
     * first construction exactly one of the two behavior fields is non-null.
     */
    private static volatile HighPerformanceConnectionCountingBehavior sHPConnectionCountingBehavior ;

    /**
     * Whichever behavior was created, seen through the removal interface so removeConnection need
     * not know which one is active.
     */
    private static volatile IOnCloseRemoveConnection sClosedConnectionRemover;
    
    /**
     * Synchronized and guarded by both null checks so concurrent tracer constructions register the
     * property and the heartbeat behavior only once; every branch assigns a behavior, so later
     * calls skip the block.
     */
    private static synchronized void addBehaviorIfNecessary(IAgent iAgent) {
        if ((sConnectionCountingBehavior == null) && (sHPConnectionCountingBehavior == null)) {
            iAgent.IAgent_getConfigurationManager().add(new NoticeConnectionCountProperty(iAgent), true);
            IWeakIdentityMap connToUrlCache = SQLNameFormatterUtilities.getConnectionsToURLCache();
            if (connToUrlCache != null) {
                // The counts are derived from the formatter's own connection-to-URL cache; setting
                // this behavior as the capped map's callback lets entries evicted between
                // heartbeats still be counted through onEntryRemoved.
                sHPConnectionCountingBehavior = new HighPerformanceConnectionCountingBehavior(iAgent, connToUrlCache,
                        SQLNameFormatterUtilities.isCacheConnectionsUrls());
                ((ICappedMap) connToUrlCache).setCallback(sHPConnectionCountingBehavior);
                iAgent.IAgent_getCommonHeartbeat().addBehavior(sHPConnectionCountingBehavior,
                        "SQL Agent connection count metric", true, 7500, true);
                sClosedConnectionRemover = sHPConnectionCountingBehavior;
            } else {
                // Fallback when no URL cache is available: connections are mapped to metric names
                // computed from the tracer's parameterized name.
                sConnectionCountingBehavior = new ConnectionCountingBehavior(iAgent);
                iAgent.IAgent_getCommonHeartbeat().addBehavior(sConnectionCountingBehavior,
                        "SQL Agent connection count metric", true, 7500, true);
                sClosedConnectionRemover = sConnectionCountingBehavior;
            }
        }
    }

    /**
     * Create the tracer
     * 
     * @param agent
     * @param parameters
     * @param probe
     * @param sampleTracedObject
     */
    public StatementToConnectionMappingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        // Registration happens before the parameter is read, so even a tracer with a bad statement
        // type still installs the shared counting behavior.
        addBehaviorIfNecessary(agent);
        // Any value other than kStatementTypeDefault (0) is treated as the wrapped form in
        // finishTrace.
        statementType = this.getIntegerParameter(kStatementTypeKey, kStatementTypeDefault);
    }

    /**
     * @see com.dorratra.introscope.agent.trace.ITracerFactory#getReentrancyLevel()
     */
    public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        // No reentrancy tracking is requested; finishTrace only records a mapping, so nested calls
        // simply record again.
        return ReentrancyLevel.kNone;
    }

    /**
     * @see com.dorratra.introscope.agent.trace.ITracerFactory#isShutoff()
     */
    public final boolean ITracerFactory_isShutoff() {
        return false;
    }

    /**
     * @see com.dorratra.introscope.agent.trace.ITracer#startTrace(int,
     *      com.dorratra.introscope.agent.trace.InvocationData)
     */
    public final void ITracer_startTrace(int traceTypeIndex, InvocationData invocationData) {
        // not used
    }

    /**
     * @see com.dorratra.introscope.agent.trace.ITracer#finishTrace(int,
     *      com.dorratra.introscope.agent.trace.InvocationData)
     */
    public final void ITracer_finishTrace(int traceTypeIndex, InvocationData invocationData) {
        Object connection;
        // Picks where the connection comes from: the invoked object by default, or the first
        // invocation parameter when the call is a wrapper that receives the connection.
        if (statementType == kStatementTypeDefault) {
            connection = invocationData.getInvocationObject();
        } else { // kStatementTypeOracleWrapped
            connection = invocationData.getInvocationParameterAsObject(0);
        }
        // A null connection or a null returned statement means there is nothing to map, so the
        // trace ends quietly; a non-null value of the wrong type is flagged through an assertion
        // and also skipped.
        if (connection == null) {
            return;
        }
        if (!(connection instanceof Connection)) {
            Assertion.wilyAssert("Expected a Connection");
            return;
        }

        // The value returned by the traced call is the statement that the connection just created.
        Object statement = invocationData.getInvocationReturnValueAsObject();
        if (statement == null) {
            return;
        }
        if (!(statement instanceof Statement)) {
            Assertion.wilyAssert("Expected a Statement");
            return;
        }
        // Stores the pair in the shared cache that getConnection reads.
        StatementToConnectionCache.sStatementToConnectionCache.put(statement, connection);
        
        // Counting is optional and follows the hot configuration flag; the statement mapping above
        // is recorded either way.
        if (kCountConnections) {
            noticeConnection(invocationData, connection);
        }
    }

    /**
     * Get a connection for a given statement 
     */
    public static Connection getConnection(Object statement) {
        Connection result = null;
        if (statement != null) {
            // A statement never seen by finishTrace, or mapped to a non-Connection, yields null.
            Object shouldBeConnection = StatementToConnectionCache.sStatementToConnectionCache.get(statement);
            if (shouldBeConnection instanceof Connection) {
                result = (Connection)shouldBeConnection;
            }
        }
        return result;
    }

    /**
     * removes a connection from the connection counting
     * 
     * @param connection
     */
    public static void removeConnection(Connection connection) {
        // Null until some tracer has been constructed, in which case removal is a no-op.
        if (sClosedConnectionRemover != null) {
            sClosedConnectionRemover.remove(connection);
        }
    }

    /**
     * Records the connection for connection counting
     * 
     * @param invocationData
     *            Trace invocation data
     * @param connection
     *            A JDBC connection object 
     */
    private void noticeConnection(InvocationData invocationData, Object connection) {

        if (connection == null) {
            return;
        }
        
        if (!(connection instanceof Connection)) {
            Assertion.wilyAssert("expected a Connection");
            return;
        }
        Connection c = (Connection)connection;
        
        if (sConnectionCountingBehavior != null) {
            // Only the sharded behavior uses the tracer's parameterized name; names containing
            // "Unknown Database" are skipped so connections whose backend could not be resolved
            // are not counted.
            String metricName = this.formatParameterizedName(invocationData);
    
            if (metricName.indexOf("Unknown Database") != -1) {
                return;
            }
            sConnectionCountingBehavior.noticeNewConnection(metricName, c);
        } else if (sHPConnectionCountingBehavior != null) {
            // The high-performance path resolves the backend later from the connection's URL, so
            // no metric name is computed here.
            sHPConnectionCountingBehavior.noticeNewConnection(c);
        }
    }

    /**
     * Keeps connection-to-metric-name pairs spread over 32 separately locked maps and, on each
     * heartbeat, rebuilds per-name counts from scratch and publishes them.
     */
    static final class ConnectionCountingBehavior 
    implements ITimestampedRunnable, IOnCloseRemoveConnection

    {
        private final static int kConnToMetricArraySize = 32;
        /**
         * The array size is a power of two, so masking with 31 picks a shard in 0..31; an identity
         * hash of 70 (binary 1000110) lands in shard 6.
         */
        private final static int kConnToMetricBitmap = kConnToMetricArraySize - 1;
        /**
         * Static, so every instance of this behavior shares the same shards.
         */
        private final static WeakIdentityHashMap sConnToMetric[] = new WeakIdentityHashMap[kConnToMetricArraySize];
        static {
            for (int i = 0; i < sConnToMetric.length; i += 1) {
                sConnToMetric[i] = new WeakIdentityHashMap();
            }
        }

        private final IAgent fAgent;

        public ConnectionCountingBehavior(IAgent agent) {
            fAgent = agent;
        }

        private WeakIdentityHashMap getConnToMetricMap(Object connection) {
            return sConnToMetric[getIndex(connection)];
        }

        private int getIndex(Object connection) {
            return System.identityHashCode(connection) & kConnToMetricBitmap;
        }

        /**
         * Putting the same connection again replaces its name, so a connection is counted at most
         * once.
         */
        public void noticeNewConnection(String metricName, Connection connection) {
            WeakIdentityHashMap connections = getConnToMetricMap(connection);
            // Each shard is locked on its own map, the same lock remove uses.
            synchronized (connections) {
                connections.put(connection, metricName);
            }
        }

        public void ITimestampedRunnable_execute(long nowInMillis) {
            updateConnectionCounts(nowInMillis);
        }

        /**
         * Counts connections per metric name across all shards, using a one-element int array as a
         * mutable counter; three connections named A and one named B give A=3 and B=1. Names with
         * no connections are absent and so not published this cycle.
         */
        private void updateConnectionCounts(long nowInMillis) {
            Map metricNameToCount = new HashMap();
            for (int i = 0; i < kConnToMetricArraySize; i += 1) {
                Set entries = null;
                // The lock covers only fetching the shard's entry set; counting happens after it
                // is released.
                synchronized (sConnToMetric[i]) {
                    entries = sConnToMetric[i].entrySet();
                }
                // Rechecked per shard, so switching counting off mid-pass stops adding to the
                // totals.
                if (kCountConnections) {
                    for (Iterator it = entries.iterator(); it.hasNext();) {
                        WeakIdentityHashMap.Entry entry = (WeakIdentityHashMap.Entry)it.next();
                        Object metricName = entry.getValue();
                        if (metricName != null) {
                            int[] count = (int[])metricNameToCount.get(metricName);
                            if (count == null) {
                                count = new int[1];
                                metricNameToCount.put(metricName, count);
                            }
                            count[0] += 1;
                        }
                    }
                }
            }

            if (kCountConnections) {
                for (Iterator it = metricNameToCount.keySet().iterator(); it.hasNext();) {
                    String metricName = (String)it.next();
                    final int value = ((int[])metricNameToCount.get(metricName))[0];

                    // Copied into finals because the anonymous callback below captures them.
                    final long timeStamp = nowInMillis;
                    RepositoryFactory.ISafeGetMetricOfTypeResultCallBack result = new RepositoryFactory.ISafeGetMetricOfTypeResultCallBack() {
                        public void onSuccess(AgentMetric iAgentMetric) {
                            // A fresh count repository is offered to the global gatherer; if one
                            // is already registered for this metric that one is used, so
                            // successive heartbeats update the same repository.
                            IRepository sds = BlamePointTracer.getCountImmediateRepository(false);
                            IRepository existingSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(iAgentMetric, sds);
                            if (existingSds != null) {
                                sds = existingSds;
                            }
                            sds.update(BlamePointTracer.getNonCombiningUpdater(), value, timeStamp, 0);
                        }

                        // Nothing is lost by skipping: the next heartbeat recomputes all counts
                        // and tries again.
                        public void onFailure(AgentMetric iAgentMetric) {
                            // we just won't update this metric... retry next time
                        }
                    };
                    RepositoryFactory.safeGetMetricOfType(fAgent, metricName, 257,
                            "Invalid Names:Invalid name given for a long interval counter metric", result);
                }
            }
        }

        /**
         * Uses the same shard and lock as noticeNewConnection, so a removal and an insert for one
         * connection cannot interleave.
         */
        public void remove(Connection connection) {
            WeakIdentityHashMap connections = getConnToMetricMap(connection);
            synchronized (connections) {
                connections.remove(connection);
            }
        }
    }

    /**
     * Counts connections from the shared capped connection-to-URL map, accumulating per formatted
     * backend name in guaranteed counters that each heartbeat reads and resets.
     */
    static final class HighPerformanceConnectionCountingBehavior 
    implements ITimestampedRunnable, ICappedMap.IOnEntryRemovedListener, IOnCloseRemoveConnection
    {
        final private IAgent fAgent;
        /**
         * Formatted name to a two-element array {counter, repository}; the repository stays null
         * until the metric lookup succeeds.
         */
        final ConcurrentHashMap fFormattedNamesToCountMap;
        private final Map fUrlToNamesMap;            // map from url to formatted url
        private final IWeakIdentityMap fConnectionsToUrlsMap; // map from connections to JDBC urls
        /**
         * When true, the formatter already fills the connection-to-URL map itself and
         * noticeNewConnection does nothing.
         */
        private final boolean fConnectionsAreCachedAlready;
        public HighPerformanceConnectionCountingBehavior(IAgent iAgent, IWeakIdentityMap connToUrlCache,
                boolean connectionUrlsAreCachedAlready) {
            this.fAgent = iAgent;
            this.fConnectionsAreCachedAlready = connectionUrlsAreCachedAlready;
            fFormattedNamesToCountMap = new ConcurrentHashMap();
            fConnectionsToUrlsMap = connToUrlCache;
            fUrlToNamesMap = SQLNameFormatterUtilities.getURLToFormattedNameCache();
        }

        public void ITimestampedRunnable_execute(long nowInMillis) {
            if (kCountConnections) {
            	updateConnectionCounts(nowInMillis);
            }
        }
        /**
         * First every entry whose connection is still reachable adds to its name's counter; then
         * each counter is read and reset to zero and the value published. Counts added by
         * onEntryRemoved since the last heartbeat are included. A counter whose repository is
         * still null is reset without publishing.
         */
        private void updateConnectionCounts(long nowInMillis) {
            ICappedMap map = (ICappedMap)fConnectionsToUrlsMap;
            map.iterateThrougEntries(new ICappedMap.IOperateOnEntry() {
                public void doOnEntry(Entry entry) {
                    WeakReference wr = (WeakReference) entry.getKey();
                    Connection conn = (Connection) wr.get();
                    if (conn != null) {
                        Object url = entry.getValue();
                        addToMetricCount(conn, url);
                    }
                }
            });
            
            for (Iterator it = fFormattedNamesToCountMap.entrySet().iterator(); it.hasNext();) {
                Entry entry = (Entry) it.next();
                final String key = (String) entry.getKey();
                final Object[] countAndRepository = (Object[])entry.getValue();
                int value = ((IGuaranteedCounter)countAndRepository[0]).getAndSet(0);
                IRepository sds = (IRepository)countAndRepository[1];
                if (sds != null) {
                    sds.update(BlamePointTracer.getNonCombiningUpdater(), value, nowInMillis, 0);
                }
            }
            
        }

        public void noticeNewConnection(Connection c) {
            if (!fConnectionsAreCachedAlready) {
                // The URL is obtained through getSafeURL with the agent's module feedback, and the
                // map holds the connection only weakly.
                fConnectionsToUrlsMap.putWeak(c, SQLNameFormatterUtilities.getInstance().getSafeURL(fAgent.IAgent_getModuleFeedback(), c));
            }
        }

        /**
         * Called when the capped map evicts an entry, so the evicted connection still contributes
         * once to the next heartbeat's count.
         */
        public void onEntryRemoved(Entry eldest) {
        	if (kCountConnections) {
	            WeakReference wr = (WeakReference)eldest.getKey();
	            Connection conn = (Connection)wr.get();
	            if (conn != null) {
	                Object url = eldest.getValue();
	                addToMetricCount(conn, url);
	            }
        	}
        }

        /**
         * Resolves the URL to a formatted name through a shared cache, computing and storing it on
         * a miss, then adds one to that name's counter. For a new name, putIfAbsent decides the
         * race: the loser increments the winner's counter, while the winner defers its first
         * increment to the metric callback. A failed lookup removes the entry so a later call
         * retries.
         */
        final void addToMetricCount(Connection conn, Object url) {
            // Connections without a known URL cannot be attributed to a backend and are ignored.
            if (url == null) {
                return;
            }
            Object name = fUrlToNamesMap.get(url);
            if (name == null) {
                name = SQLNameFormatterUtilities.getInstance().computeFormattedString(conn, url.toString(), fAgent.IAgent_getModuleFeedback(), fAgent.IAgent_getStringLocalizer());
                fUrlToNamesMap.put(url, name);
            }
            final Object key = name;
            final Object[] countAndRepository = (Object[])fFormattedNamesToCountMap.get(name);
            if (countAndRepository == null) {
                IGuaranteedCounter integer = fAgent.IAgent_getGuaranteedCounter();
                final Object[] newCountAndRepository = new Object[] { integer, null };
                Object[] alreadyExisting = (Object[]) fFormattedNamesToCountMap.putIfAbsent(key, newCountAndRepository);
                if (alreadyExisting != null) {
                    ((IGuaranteedCounter)alreadyExisting[0]).next();                    
                } else {
                    // Only the thread whose array was inserted requests the metric, so each name
                    // is registered once unless a failure removed it.
                    String metricName = kFormatter.format(new Object[] {name});
                    RepositoryFactory.ISafeGetMetricOfTypeResultCallBack result = new RepositoryFactory.ISafeGetMetricOfTypeResultCallBack() {
                        public void onSuccess(AgentMetric iAgentMetric) {
                            IRepository sds = BlamePointTracer.getCountImmediateRepository(false);
                            IRepository existingSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(iAgentMetric, sds);
                            if (existingSds != null) {
                                sds = existingSds;
                            }
                           ((IGuaranteedCounter)newCountAndRepository[0]).next();
                           newCountAndRepository[1] = sds;
                        }

                        public void onFailure(AgentMetric iAgentMetric) {
                            // Removing the key lets the next observation of this name create a new
                            // entry and retry the lookup.
                            fFormattedNamesToCountMap.remove(key);
                            // we just won't update this metric... retry next time
                        }
                    };
                    RepositoryFactory.safeGetMetricOfType(fAgent, metricName, 257,
                            "Invalid Names:Invalid name given for a long interval counter metric", result);
                }
            } else {
                ((IGuaranteedCounter)countAndRepository[0]).next();
            }
        }

        /**
         * Drops the connection from the shared URL map, so it no longer appears in later heartbeat
         * counts.
         */
        public void remove(Connection connection) {
            fConnectionsToUrlsMap.removeWeak(connection);
        }
    }

    /**
     * @see com.dorratra.introscope.agent.trace.ICacheableInvocationDataTracerFactory#canCacheInvocationData()
     */
    public boolean canCacheInvocationData() {
        // Caching is allowed because finishTrace depends only on the invocation data, the
        // statementType fixed at construction and static shared state.
        return true;
    }

    /**
     * @see com.dorratra.introscope.agent.trace.ITracerFactory#canCacheTracerInstances()
     */
    public boolean canCacheTracerInstances() {
        return true;
    }

    /**
     * @see com.dorratra.introscope.agent.trace.ITracerFactory#canCacheComponentNames()
     */
    public boolean canCacheComponentNames() {
        return true;
    }

    /**
     * Hot configuration property whose value drives kCountConnections, which finishTrace and both
     * counting behaviors read.
     */
    final static class NoticeConnectionCountProperty extends BooleanConfigurationProperty {

        private NoticeConnectionCountProperty(IAgent iAgent) {
            super(kNoticeConnectionCountProperty, Boolean.TRUE, iAgent.IAgent_getModuleFeedback(), kModule,
                    iAgent.IAgent_getStringLocalizer());
        }

        /**
         * @see com.dorratra.util.properties.hot.AnyConfigurationProperty#set(java.lang.Object)
         */
        public void set(Object newValue) {
            // The value is cast to Boolean, so this property expects a Boolean value.
            kCountConnections = ((Boolean)newValue).booleanValue();
        }
    }

    /**
     * Volatile so heartbeat threads and tracing threads see a changed setting; it is false until
     * the property's set method stores a value.
     */
    private static volatile boolean kCountConnections;
}
