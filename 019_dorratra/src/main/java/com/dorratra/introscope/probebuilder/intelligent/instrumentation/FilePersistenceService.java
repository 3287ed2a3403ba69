package com.dorratra.introscope.probebuilder.intelligent.instrumentation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class FilePersistenceService {

    /**
     * Keys are the four fields joined with commas. The value holds the same four fields, so
     * callers can read them back without splitting the key.
     */
    private static ConcurrentHashMap<String,String[]> toBePersisted = new ConcurrentHashMap<String,String[]>();
    /**
     * Kept beside the map and changed only when putIfAbsent or remove actually changed the map, so
     * duplicate adds and missing removes leave it unchanged.
     */
    private static AtomicInteger pairsCount = new AtomicInteger(0);
    
    /**
     * Check if this entry point can be persisted in the .pbd file.
     * 
     * @return
     *    true : can be added to the persistence queue. 
     *    false: cannot be persisted
     */
    public static boolean persistInstrumentation(String ep_className, String ep_methodName, String ep_desc, String ep_directiveType)
    {
    	String key = ep_className + "," + ep_methodName + "," + ep_desc + "," + ep_directiveType;
    	String[] value = {ep_className, ep_methodName, ep_desc, ep_directiveType};
    	// The comparison is strict, so persisting is still allowed while the count equals the
    	// clamp.
    	boolean traceDirectivesClampHit = FilePersistenceHelper.getInstrumentedMethodsCountInPbd() > IntelligentInstrumentationConfig.INSTANCE.getPersistenceTraceDirectivesClampSize();
    	boolean queueSizeClampHit = pairsCount.intValue() >= IntelligentInstrumentationConfig.INSTANCE.getPersistenceQueueClampSize();
    	
    	// A full queue still accepts a key that is already queued, so reporting a queued entry
    	// point again returns true without growing the queue.
    	if(traceDirectivesClampHit || (queueSizeClampHit && !toBePersisted.containsKey(key)))
    		return false;
    	
    	if(toBePersisted.putIfAbsent(key, value) == null)
    		pairsCount.getAndIncrement();
    	return true;
    }
    
    /**
     * Remove an entry point from the persistence queue
     * 
     * @param key
     */
    public static void remove(String key)
    {
    	if(toBePersisted.remove(key) != null)
    		pairsCount.getAndDecrement();
    }
    
    /**
     * Get the value {className, methodName, desc, directiveType} of the entry point with this key.
     * 
     * @param key
     */
    public static String[] getValue(String key)
    {
    	return toBePersisted.get(key);
    }
  
    /**
     * Get all the keys. Use it for a very quick copy
     */
    public static Set<String> getAllKeys()
    {
    	// This is the live key view of the concurrent map. It shows later adds and removes, and
    	// iterating it never throws ConcurrentModificationException.
    	return toBePersisted.keySet();
    }
    
    /**
     * Clear all the entries in this arraylist of keys
     * from the queue.
     */
    public static void clearEntries(ArrayList<String> keysToDelete)
    {
    	Iterator<String> itr = keysToDelete.iterator();
    	while(itr.hasNext())
    	{
    		// Keys that are not queued are ignored and do not lower the count.
    		if(toBePersisted.remove(itr.next()) != null)
    			pairsCount.getAndDecrement();
    	}
    }
    
    /**
     * Get the current size of the queue
     */
    public static int getQueueSize()
    {
    	return pairsCount.intValue();
    }
 }
