package com.dorratra.introscope.threaddump.common;

import com.dorratra.util.adt.ConcurrentLRUAgingHashMap;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

import java.util.HashMap;

/**
 * Instantiates LRUcache of different types depending on cache size and register them.
 * 
 * Singleton class
 * 
 */
public class LRUCacheFactory {
	
	/** Singleton Instance Object */
	private static LRUCacheFactory INSTANCE = new LRUCacheFactory();
	
	/** Put Cache Entities */
	private static HashMap<String, ConcurrentLRUAgingHashMap> Cachetype = new HashMap<String, ConcurrentLRUAgingHashMap>(2);
	
	/**
	 * Initialize cache depending on maxsize and saving in the map
	 * 
	 * @param cachename Name of Cache type
	 * @param MaxSize maximun size of cache
	 * @param agingHeartbeat local heartbeat
	 * @param mMetricFeedbackChannel feedback channel
	 */
	private void initializeCache(String cachename, int MaxSize, IntervalHeartbeat agingHeartbeat, IModuleFeedbackChannel mMetricFeedbackChannel) {
			// The size given here is fixed for the cache's lifetime, because a later registration
			// under the same name never replaces it.
			ConcurrentLRUAgingHashMap cacheEntity = new ConcurrentLRUAgingHashMap(agingHeartbeat, mMetricFeedbackChannel, false, MaxSize);
			Cachetype.put(cachename, cacheEntity);	
	}
	
	/**
	 * private constructor
	 */
	private LRUCacheFactory() {}
	
	/**
	 * @return singleton instance
	 */
	public static LRUCacheFactory getInstance() {
		// Created eagerly when the class loads; every caller shares one registry of caches.
		return INSTANCE;
	}
	
	/**
	 * @param cachename Name of cache
	 * @return LRUCache Instance with given name
	 */
	public ConcurrentLRUAgingHashMap getLRUCache(String cachename){
		// Returns null for a name that was never registered or has been deregistered.
		Object ch = Cachetype.get(cachename); 
		if(ch != null){
			return (ConcurrentLRUAgingHashMap)ch;
		}
		return null;
	}
	
	/**
	 * Registers the new cache Instance
	 * @param cachename Name of Cache to be registered
	 * @param MaxSize maximun size of cache
	 */
	public void registerCache(String cachename, int MaxSize, IntervalHeartbeat agingHeartbeat, IModuleFeedbackChannel mMetricFeedbackChannel) {
		// A repeated name keeps the first cache; the new size, heartbeat and feedback channel are
		// ignored.
		if(!Cachetype.containsKey(cachename))
			initializeCache(cachename, MaxSize, agingHeartbeat, mMetricFeedbackChannel);
	}
	
	/**
	 * delete the Cache type entity from the Hash Map
	 * @param cachename Name of Cache to be removed
	 */
	public void deregisterCache(String cachename) {
		// An unknown name leaves the map unchanged.
		if(Cachetype.containsKey(cachename)){
			Cachetype.remove(cachename);
		}
	}
}
