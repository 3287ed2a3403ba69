/*
 * Holds, as a lazily created singleton, two capped concurrent maps with weak identity keys. One
 * maps a prepared statement to its parameter values, the other maps a result set to a row counter.
 * Both are built through the agent's ConcurrentMapFactory, with a policy registered on the common
 * heartbeat and a size cap taken from the configuration. Each logs a warning the first time the
 * map reports a removed entry. The public methods forward directly to putWeak, getWeak, removeWeak
 * and size.
 */
package com.dorratra.introscope.agent.sqlparamagent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.adt.ConcurrentMapFactory;
import com.dorratra.util.adt.ConcurrentWeakIdentityHighPerformanceLRUHashMap;
import com.dorratra.util.adt.ICappedMap;
import com.dorratra.util.adt.IIdentityKey;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class BucketHolder {

    /**
     * Created by the first getInstance call; a configuration passed on any later call is ignored.
     */
    private static BucketHolder instance = null;
    private final SQLAgentConfiguration configuration;
    
    /**
     * Bucket to store parameter values associated with the Prepared Statement instance.<br>
     * Key:PreparedStatement instance<br>
     * Value: Map &lt ParameterIndex, Parameter Value &gt
     */
    private final ConcurrentWeakIdentityHighPerformanceLRUHashMap<Object, Map<String, String>> paramBucket;
 
    /**
     * Bucket to store number of rows and the associated ResultSet instance.
     * Key: ResultSet instance
     * Value: Row Count;
     */
    private final ConcurrentWeakIdentityHighPerformanceLRUHashMap<Object, AtomicInteger> resultSetBucket;

    @SuppressWarnings("unchecked")
	private ConcurrentWeakIdentityHighPerformanceLRUHashMap<Object, Map<String, String>> createParamBucket(SQLAgentConfiguration conf) {

    	// This name both registers the policy and fetches the map below, so the two calls must use
    	// the same string.
    	String kMapName = "SQLParamBucket";   	
    	IAgent agent = conf.fAgent;
        final ConcurrentMapFactory cmf
        = (ConcurrentMapFactory)agent.IAgent_getConcurrentMapFactory();

        final ConcurrentMapFactory.ConcurrentMapPolicy p 
        = new ConcurrentMapFactory.ConcurrentMapPolicy(kMapName, 
                ConcurrentMapFactory.ConcurrentMapType.CappedWeakIdentity,
                true, ConcurrentMapFactory.ThreadLocalOption.NoThreadLocal, 16,
                conf.getMaxPreparedStatements(), 0, 0.75F, 1000, 0);

        final IntervalHeartbeat beat = agent.IAgent_getCommonHeartbeat();
        cmf.addMapPolicy(kMapName, p, agent.IAgent_getModuleFeedback(), beat);

        final ConcurrentWeakIdentityHighPerformanceLRUHashMap<Object, Map<String, String>> map 
        = cmf.<Object, Map<String, String>>getConcurrentCappedWeakIdentityHashMap(kMapName);

        // Fires when the map reports a removed entry. The flag limits the warning to the first
        // removal per holder. The listener reads the configuration field, which the constructor
        // assigns before building the buckets.
        map.setCallback(new ICappedMap.IOnEntryRemovedListener<IIdentityKey<Object>, Map<String, String>>() {
        	public void onEntryRemoved(Map.Entry<IIdentityKey<Object>, Map<String, String>> e) {
        		if (!preparedStatementCacheWarningLogged) {
        			configuration.fFeedback.warn(SQLAgentConfiguration.kModule, "Prepared statement cache max limit exceeded.");
        			preparedStatementCacheWarningLogged = true;
        		}
        	}
        });

        return map;
    }
    
    @SuppressWarnings("unchecked")
	private ConcurrentWeakIdentityHighPerformanceLRUHashMap<Object, AtomicInteger> createResultSetBucket(SQLAgentConfiguration conf) {

    	String kMapName = "SQLResultSetBucket";   	
    	IAgent agent = conf.fAgent;
        final ConcurrentMapFactory cmf
        = (ConcurrentMapFactory)agent.IAgent_getConcurrentMapFactory();

        final ConcurrentMapFactory.ConcurrentMapPolicy p 
        = new ConcurrentMapFactory.ConcurrentMapPolicy(kMapName, 
                ConcurrentMapFactory.ConcurrentMapType.CappedWeakIdentity,
                true, ConcurrentMapFactory.ThreadLocalOption.NoThreadLocal, 16,
                conf.getMaxResultSets(), 0, 0.75F, 1000, 0);

        final IntervalHeartbeat beat = agent.IAgent_getCommonHeartbeat();
        cmf.addMapPolicy(kMapName, p, agent.IAgent_getModuleFeedback(), beat);

        final ConcurrentWeakIdentityHighPerformanceLRUHashMap<Object, AtomicInteger> map 
        = cmf.<Object, AtomicInteger>getConcurrentCappedWeakIdentityHashMap(kMapName);

        map.setCallback(new ICappedMap.IOnEntryRemovedListener<IIdentityKey<Object>, AtomicInteger>() {
        	public void onEntryRemoved(Map.Entry<IIdentityKey<Object>, AtomicInteger> e) {
        		if (!resultSetCacheWarningLogged) {
        			configuration.fFeedback.warn(SQLAgentConfiguration.kModule, "Result set cache max limit exceeded.");
        			resultSetCacheWarningLogged = true;
        		}
        	}
        });

        return map;
    }
        
    /**
     * Instance field initializers run before the constructor body, so both flags are already false
     * when the buckets and their listeners are created.
     */
    private volatile boolean preparedStatementCacheWarningLogged = false;
    private volatile boolean resultSetCacheWarningLogged = false;
    
    private BucketHolder(SQLAgentConfiguration conf) {
    	configuration = conf;
    	// configuration is assigned first because the removal listeners created here read it.
    	paramBucket = createParamBucket(conf);
    	resultSetBucket = createResultSetBucket(conf);
    }

    /**
     * Synchronized so that concurrent first calls build only one holder.
     */
    public static final synchronized BucketHolder getInstance(SQLAgentConfiguration configuration) {
        if (instance == null) {
            instance = new BucketHolder(configuration);
        }
        return instance;
    }

    public void putParamListInBucket(Object key, Map<String, String> value) {
    	paramBucket.putWeak(key, value);
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getParamListFromBucket(Object key) {
        return paramBucket.getWeak(key);
    }
    
    @SuppressWarnings("unchecked")
	public Map<String, String> getAndRemoveParamListFromBucket(Object key) {
		// Removes and returns the map in one step. The caller gets null if nothing was stored for
		// the key, or if the entry is already gone.
		return paramBucket.removeWeak(key);
	}

    public void removeParamListFromBucket(Object key) {
    	paramBucket.removeWeak(key);
    }
    
    public void removeFromResultSetBucket(Object tracedObject) {
        resultSetBucket.removeWeak(tracedObject);
    }
    
    @SuppressWarnings("unchecked")
	public AtomicInteger getAndRemoveFromResultSetBucket(Object tracedObject) {
	    // Same one-step removal for a result set's row counter, returning null when no counter is
	    // held.
	    return resultSetBucket.removeWeak(tracedObject);
	}
    
    @SuppressWarnings("unchecked")
	public AtomicInteger getFromResultSetBucket(Object invocationObject) {
    	return resultSetBucket.getWeak(invocationObject);
    }

    public void putInResultSetBucket(Object invocationObject, AtomicInteger rowCount) {
        resultSetBucket.putWeak(invocationObject, rowCount);
    }

    public int getSQLBucketCount(){
        return paramBucket.size();
    }
    
    public int getResultSetBucketCount(){
        return resultSetBucket.size();
    }
}
