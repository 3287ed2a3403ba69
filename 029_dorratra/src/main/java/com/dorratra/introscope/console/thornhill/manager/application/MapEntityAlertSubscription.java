/*
 * Ties one alert query, a MapEntityAlertTimeRange, to a set of weakly referenced state listeners
 * and pushes alert-state maps to them. Add, remove and notify all lock the listener set, and each
 * pass also prunes references whose listener has been garbage collected. notifyAllListeners(Map)
 * caches the latest state and delivers it, while the no-argument form replays the cache and does
 * nothing until a state has been cached. When the set becomes empty, the result set is closed and
 * the subscription asks its TriageMapAlertManager to remove it. Equality and hashing follow the
 * time range alone.
 */
package com.dorratra.introscope.console.thornhill.manager.application;

import com.dorratra.introscope.console.thornhill.manager.mapentityalert.ITriageMapAlertListener;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.server.beans.metricdata.AsyncMetricDataResultSet;
import com.dorratra.introscope.util.HistoricalQueryRange;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MapEntityAlertSubscription 
{
    /**
     * Identity of the subscription: equals, hashCode and toString all read this range.
     */
    private MapEntityAlertTimeRange fMapEntityTimeRange;
    private TriageMapAlertManager.TriageMapAlertDataNotification fNotification;
    /**
     * WeakReference does not override equals, so this set cannot spot a duplicate listener by
     * itself; every method compares the referents instead, and a reference whose get() is null
     * counts as dangling and is removed.
     */
    private Set<WeakReference<ATriageMapAlertStateListener>> fAlertStateListeners = 
        new HashSet<>();
    /**
     * Last state handed to notifyAllListeners(Map), held as the caller's own map rather than a
     * copy, so reset writes into that same map; null until the first notify.
     */
    private Map<MapEntityAlertTimeRange, Integer> fStateCache;
	private TriageMapAlertManager fTriageMapAlertManager;
    /**
     * Closed and set to null both when the last listener is removed and in reset.
     */
    private AsyncMetricDataResultSet fAlertResultSet;
    private final ITriageMapAlertListener fAlertConfigurationListener;
    
    public MapEntityAlertSubscription(
    		MapEntityAlertTimeRange mapEntityRange, 
    		ITriageMapAlertListener alertListener,
    		TriageMapAlertManager mgr)
    {
    	fTriageMapAlertManager = mgr;
        fMapEntityTimeRange = mapEntityRange;
        fAlertConfigurationListener = alertListener;
        fNotification = null;
        fAlertResultSet = null;
    }
    
    public ITriageMapAlertListener getAlertListener(){
    	return fAlertConfigurationListener;
    }
    
    /**
     * Returns early when the same listener object is already registered, so each listener appears
     * at most once; setSubscription is called inside the lock so the listener's tearDown can find
     * this subscription.
     */
    public void addAlertStateListener(
    		ATriageMapAlertStateListener alertStateListener)
    {
    	synchronized (fAlertStateListeners)
		{
            Set<WeakReference<ATriageMapAlertStateListener>> danglingReferences = null;
    		for(WeakReference<ATriageMapAlertStateListener> listenerReference : fAlertStateListeners)
    		{
    		    ATriageMapAlertStateListener candidateListener = listenerReference.get();
    		    if(candidateListener!=null){
    		        if(candidateListener==alertStateListener){
    		            return; // already registered
    		        }
    		    }
    		    else{
    		        // Need to remove dangling reference
    		        if(danglingReferences==null){
    		            danglingReferences = new HashSet<>();
    		        }
    		        danglingReferences.add(listenerReference);
    		    }
    		}
    		// Clean up dangling references
    		if(danglingReferences!=null){
    		    // Removal is deferred until after the loop, because removing from a HashSet while
    		    // iterating it throws ConcurrentModificationException.
    		    fAlertStateListeners.removeAll(danglingReferences);
    		}
    		// Add the listener    		    		
    		fAlertStateListeners.add(new WeakReference<>(alertStateListener));
    		// let the state listener know the subscription is set.
    		alertStateListener.setSubscription(this);
		}
    }
    
    /**
     * Removes each live listener through removeAlertStateListener, so the last removal closes the
     * result set and deregisters from the manager exactly as a single removal would; collected
     * references found here are only dropped from the set.
     */
    public void removeAllAlertStateListeners()
    {
        synchronized (fAlertStateListeners)
        {
            Set<WeakReference<ATriageMapAlertStateListener>> danglingReferences = null;
            // Iterate over a copy, since removeAlertStateListener modifies the set
            for (WeakReference<ATriageMapAlertStateListener> listenerReference : new HashSet<>(fAlertStateListeners))
            {
                // Get the listener and make sure it is valid
                ATriageMapAlertStateListener listener = listenerReference.get();
                // Java monitors are reentrant, so the lock that removeAlertStateListener takes
                // again on the same set does not block this thread.
                if (listener != null)
                    removeAlertStateListener(listener);
                else
                {
                    if (danglingReferences == null)
                        danglingReferences = new HashSet<>();
                    danglingReferences.add(listenerReference);
                }
            }
            // Remove the saved dangling references
            if (danglingReferences != null)
                fAlertStateListeners.removeAll(danglingReferences);
        }
    }
    
    /**
     * Matching is by identity; removing a listener that is not registered still prunes dangling
     * references and, if the set ends up empty, still closes the result set and deregisters from
     * the manager.
     */
    public void removeAlertStateListener(
    		ATriageMapAlertStateListener alertStateListener)
    {
    	synchronized (fAlertStateListeners)
		{
            Set<WeakReference<ATriageMapAlertStateListener>> danglingReferences = null;
    		// Remove the alert state listener from the collection
            for(WeakReference<ATriageMapAlertStateListener> listenerReference : fAlertStateListeners)
    		{
    		    ATriageMapAlertStateListener candidateListener = listenerReference.get();
    		    if(candidateListener!=null){
    		        if(candidateListener==alertStateListener){
                        if (danglingReferences == null)
                            danglingReferences = new HashSet<>();
                        danglingReferences.add(listenerReference);
    		        }
    		    }
    		    else{
                    // Need to remove dangling reference
                    if(danglingReferences==null){
                        danglingReferences = new HashSet<>();
                    }
                    danglingReferences.add(listenerReference);
    		    }
    		}
    		// Remove the saved dangling references
            if(danglingReferences!=null){
                fAlertStateListeners.removeAll(danglingReferences);
            }
            // Remove the subscription from the alert manager if there are no listeners.
    		if(fAlertStateListeners.size()==0){
    			// Close result set
    			if(fAlertResultSet!=null){
    				fAlertResultSet.close();
    			}
    			// Cleared so that a later reset or removal does not close the same result set a
    			// second time.
    			fAlertResultSet=null;
    			// Called while the listener-set lock is held.
    			fTriageMapAlertManager.removeSubscription(this);
    		}
		}
    }
    
    public HistoricalQueryRange getQueryRange(){
    	return fMapEntityTimeRange.getQueryRange();
    }
    
    public MapEntityAlertTimeRange getAlertTimeRange(){
        return fMapEntityTimeRange;
    }
    
    public String getAlertName(){
        return fMapEntityTimeRange.getAlertName();
    }
    
    public void setAlertResultSet(AsyncMetricDataResultSet resultSet){
    	this.fAlertResultSet = resultSet;
    }
    
    public void setTriageMapAlertDataNotification(TriageMapAlertManager.TriageMapAlertDataNotification notification)
    {
        fNotification = notification;
    }
    public TriageMapAlertManager.TriageMapAlertDataNotification getTriageMapAlertDataNotification()
    {
        return fNotification;
    }

    /**
     * Replaces the cache and then delivers it; passing null clears the cache, and the delivery
     * then returns without calling anyone.
     */
    public void notifyAllListeners(Map<MapEntityAlertTimeRange, Integer> alertState)
    {
        fStateCache = alertState;
        notifyAllListeners();
    }
    /**
     * Locks this object and then the listener set; every live listener receives the same cached
     * map instance, called on the thread that notifies.
     */
    public synchronized void notifyAllListeners()
    {
        synchronized (fAlertStateListeners)
		{
            // If we havn't cached the state notify listeners we have nothing 
            // to do;
            if(this.fStateCache==null){
                return;
            }
            Set<WeakReference<ATriageMapAlertStateListener>> danglingReferences = null;
            // We have a cached state notify all the listeners
    		for(WeakReference<ATriageMapAlertStateListener> listenerReference : fAlertStateListeners)
    		{
    	        // Get the listener and make sure it is valid
                ATriageMapAlertStateListener listener = listenerReference.get();
                if(listener!=null){
                    // This listener is valid, notify it
        			listener.alertStateChanged(fStateCache);
                }
    	        else{
    	            if(danglingReferences==null){
    	                danglingReferences = new HashSet<>();
    	            }
                    danglingReferences.add(listenerReference);
    	        }
    		}
    		// Remove the saved dangling references
            if(danglingReferences!=null){
                fAlertStateListeners.removeAll(danglingReferences);
            }
		}
    }
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        // Hash comes from the time range only, matching equals.
        return fMapEntityTimeRange.hashCode();
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object that)
    {
        boolean isEqual = false;
        if(this==that){
            isEqual=true;
        }
        else if(that instanceof MapEntityAlertSubscription){
            MapEntityAlertSubscription thatSubscription = (MapEntityAlertSubscription)that;
            // Listeners, notification, cached state and result set play no part in equality.
            if(fMapEntityTimeRange.equals(thatSubscription.getAlertTimeRange())){
                isEqual=true;
            }
        }
        return isEqual;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return new StringBuilder("Subscription: ").append(fMapEntityTimeRange.toString()).toString();
    }

	public AgentMetricPrefix getMetricPrefix()
	{
		return fMapEntityTimeRange.getMetricPrefix();
	}

	/**
	 * Sets every key already in the cached state to Integer.MAX_VALUE, pushes that to the
	 * listeners, then drops the notification and closes the result set while leaving listeners
	 * registered; for example a cache {rangeA=2} becomes {rangeA=Integer.MAX_VALUE}, and with no
	 * cache an empty map is created and delivered.
	 */
	public void reset()
	{
		if(fStateCache==null){
			fStateCache = new HashMap<>();			
		}
		for(MapEntityAlertTimeRange alertRange : fStateCache.keySet()){
			// Replacing the value of an existing key is not a structural change, so this put does
			// not break the keySet iteration.
			fStateCache.put(alertRange, Integer.MAX_VALUE);
		}
		this.notifyAllListeners();
		fNotification=null;
		if(fAlertResultSet!=null){
			fAlertResultSet.close();
		}
		fAlertResultSet=null;
	}
}
