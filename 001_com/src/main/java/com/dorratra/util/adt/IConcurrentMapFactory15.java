/*
 * Collects String name constants and one generic factory method per concurrent map class: plain,
 * aging, weak, weak identity, capped LRU and capped weak identity. Each method takes a name
 * String, and being generic it returns maps of any key and value types.
 */
package com.dorratra.util.adt;

public interface IConcurrentMapFactory15 {

	/**
	 * Name strings for the factory methods' String argument; nothing in this interface reads them.
	 */
	public static final String kEjbBeanClassToInterfaceMapName = "EjbBeanClassToInterfaceMap";
	public static final String kEjbBeanClassToContextMapName = "EjbBeanClassToContextMap";
	
	public static final String kSocketMapCachePolicyName = "SocketMapCache";
	public static final String kStreamMapCachePolicyName = "StreamMapCache";
	public static final String kSocketMetricCachePolicyName = "SocketMetricCache";
	public static final String kAddressMetricCachePolicyName = "AddressMetricCache";
	public static final String kAddressMetricCacheL2PolicyName = "AddressMetricCacheL2";
	public static final String kServerAddressMetricCachePolicyName = "ServerAddressMetricCache";
	public static final String kDatagramChannelMapCacheName = "DatagramChannelMapCache";
	public static final String kChannelMapCacheName = "ChannelMapCache";
	public static final String kTracedSockets = "TracedSockets";
	
	public static final String kWSMUtilMethodCache = "WSMUtilMethodCache";
	public static final String kWSMUtilFieldCache = "WSMUtilFieldCache";
    
	public static final String genericClassCache= "GenericClassCache";
	public static final String genericMethodCache = "GenericMethodCache";
	public static final String genericFieldCache= "GenericFieldCache";

	/**
	 * A property key paired with a default size of 1024.
	 */
	public static final String kPrepNCallableStmtsCacheMaxSizeProp = "com.dorratra.introscope.agent.sqlagent.PreparedAndCallableStatementCache.maxsize";
	public static final int kPrepNCallableStmtsCacheDefaultSize = 1024;
		
	public <K, V> ConcurrentThreadLocalHashMap<K, V> getConcurrentHashMap(String fPolicyName);

	public <K, V> ConcurrentAgingThreadLocalHashMap<K, V> getConcurrentAgingHashMap(String kStreamMapCacheConfigName);

	public <K, V> ConcurrentWeakThreadLocalHashMap<K, V> getConcurrentWeakHashMap(String kStreamMapCacheConfigName);
	
	public <K, V> ConcurrentWeakIdentityThreadLocalHashMap<K, V> getConcurrentWeakIdentityHashMap(String policyName);

	/**
	 * The result is a ConcurrentHighPerformanceLRUHashMap, so its size cap applies per segment
	 * rather than to the whole map.
	 */
	public <K, V> ConcurrentHighPerformanceLRUHashMap<K, V> getConcurrentCappedHashMap(String kStreamMapCacheConfigName);

	public <K, V> ConcurrentWeakIdentityHighPerformanceLRUHashMap<K, V> getConcurrentCappedWeakIdentityHashMap(String policyName);
	

}
