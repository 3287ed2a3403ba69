/*
 * Polls file-backed configuration resources on a heartbeat and, when any file's modification time
 * has moved forward, reloads every registered resource into one merged IndexedProperties that is
 * handed to listeners. The constructor records each file resource's path and current timestamp,
 * then loads once. On each tick, contentsChanged compares timestamps, and processContentChange
 * calls reloadConfiguration. That method loads each element, runs the variable resolvers on it,
 * merges the results in profile order and passes the merged result to the tweakers. Polling is
 * registered when the first listener is added and removed when the last one is removed.
 */
package com.dorratra.util;

import com.dorratra.util.adt.WeakHashSet;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.resource.FileBasedResource;
import com.dorratra.util.resource.IResource;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

public class ConfigurationWatcher implements ITimestampedRunnable
{
	/**
	 * Keyed by profile name. The LinkedHashMap keeps insertion order, which is the order
	 * reloadConfiguration loads and merges profiles in.
	 */
	private LinkedHashMap configWatcherElements = new LinkedHashMap();

	private IntervalHeartbeat heartbeat;
	private IRegisteredBehavior behavior;

	private WeakHashSet listeners;
	private WeakHashSet resolvers;
	private IModuleFeedbackChannel feedback;
	/**
	 * The last merged result. It is volatile so getProperties can read it without taking a lock.
	 */
	private volatile IndexedProperties props;
        /**
         * True while the heartbeat callback is running. checkForChangeNow waits on this flag
         * before forcing a run.
         */
        private volatile boolean isRunning = false;
	/**
	 * An element whose failure count has reached this value is no longer loaded. A successful load
	 * resets its count to zero.
	 */
	private final static int kConsecutiveFailureThreshold = 10;
	
	private WeakHashSet tweakers;

	/**
	 * Only entries whose resource reports itself as a file resource are watched; others in the map
	 * are ignored. Recording lastModified now means the first poll fires only on a later change. A
	 * file that is missing at this point records 0, so its later appearance counts as a change.
	 */
	public ConfigurationWatcher(IntervalHeartbeat heartbeat,HashMap resources, IModuleFeedbackChannel feedback)
	{
		this.heartbeat = heartbeat;
		this.feedback = feedback;
		listeners = new WeakHashSet();
		resolvers = new WeakHashSet();
		tweakers = new WeakHashSet();
		
		for(Iterator resourcesItr = resources.keySet().iterator(); resourcesItr.hasNext();)
		{
			String profileName = (String)resourcesItr.next();
			IResource resource = (IResource)resources.get(profileName);
			
			if(resource.IResource_isFileResource())
			{
                ConfigurationWatcherElement configWatcherElem = new ConfigurationWatcherElement();
				FileBasedResource fileResource = (FileBasedResource)resource;
				File fConfigurationFile = new File(fileResource.IResource_getLocation());
				long fLastModified = fConfigurationFile.lastModified();

				configWatcherElem.setfConfigurationFile(fConfigurationFile);
				configWatcherElem.setfLastModified(fLastModified);
				configWatcherElem.setResource(resource);
				configWatcherElem.setConsecutiveFailures(0);
				configWatcherElements.put(profileName,configWatcherElem);
			}
		}
		props = reloadConfiguration();
	}

	/**
	 * The listener snapshot is taken under the set's own lock so that callbacks run without
	 * holding it. With no listeners registered, nothing is reloaded and props keeps its old value.
	 */
	public synchronized void processContentChange()
	{
		Set iterateOn = null;

		synchronized(listeners)
		{
			if(listeners.size() > 0)
			{
				iterateOn = new HashSet(listeners.keySet());
			}
		}
		if(iterateOn != null)
		{
			IndexedProperties newProps = reloadConfiguration();
			props = newProps;
                        if(newProps != null) 
                        {		
			    for(Iterator it = iterateOn.iterator(); it.hasNext();)
			    {
				IConfigurationListener listener = (IConfigurationListener) it.next();
				listener.onChange(newProps);
			    }
                        }

		}
	}

	/**
	 * Resolvers run in HashSet iteration order, so no order among them can be relied on.
	 */
	private synchronized void resolveVariables(IndexedProperties props, ConfigurationWatcherElement element)
	{
		Set iterateOn = null;

		synchronized(resolvers)
		{
			if(resolvers.size() > 0)
			{
				iterateOn = new HashSet(resolvers.keySet());
			}
		}
		if(iterateOn != null)
		{
			for(Iterator it = iterateOn.iterator(); it.hasNext();)
			{
				IConfigurationVariableResolver resolver = (IConfigurationVariableResolver) it.next();
				resolver.resolve(props,element);
			}
		}
	}

	/**
	 * The heartbeat callback. It reloads only when contentsChanged finds a newer timestamp.
	 */
	public void ITimestampedRunnable_execute(long nowInMillis)
	{
                isRunning = true;
		if(contentsChanged())
		{
			processContentChange();
		}
                isRunning = false;
	}

	private synchronized IndexedProperties reloadConfiguration()
	{
		IndexedProperties result = new IndexedProperties();
		
		// Successful loads are packed at the front of both arrays, with trailing slots left null.
		// For example, with three profiles where the second fails, the array becomes [p1, p3,
		// null].
		Iterator itr =  configWatcherElements.keySet().iterator();
		IndexedProperties indexPropertiesArr[] = new IndexedProperties[configWatcherElements.size()];
		String profileNameArr[] = new String[configWatcherElements.size()];
		int indexPropertyCount = 0;

		while(itr.hasNext())
		{
			String profileName = (String)itr.next();
			ConfigurationWatcherElement configWatcherElem = (ConfigurationWatcherElement)configWatcherElements.get(profileName);
			try
			{
				IndexedProperties newProps =  new IndexedProperties();
				
				if(configWatcherElem.getConsecutiveFailures() < kConsecutiveFailureThreshold)
				{
					if(configWatcherElem.getResource() instanceof FileBasedResource)
					{
						// File resources are read through IResource_getSourceContents; every other
						// resource goes through IResource_getContents.
						newProps.load(configWatcherElem.getResource().IResource_getSourceContents());
					}
					else
					{
						newProps.load(configWatcherElem.getResource().IResource_getContents());
					}

					resolveVariables(newProps,configWatcherElem);
					indexPropertiesArr[indexPropertyCount] = newProps;
					profileNameArr[indexPropertyCount] = profileName;
					indexPropertyCount++;
					configWatcherElem.setConsecutiveFailures(0);
					feedback.info("re-loading configuration resource " + configWatcherElem.getResource().IResource_getLocation());
				}
			}
			catch(Exception e)
			{
				if(feedback != null)
				{
					feedback.warn("Error re-loading configuration resource " + configWatcherElem.getResource().IResource_getLocation());
					feedback.verbose(e);
				}
				int consecutiveFailures = configWatcherElem.getConsecutiveFailures();
				configWatcherElem.setConsecutiveFailures(consecutiveFailures+1);
				// The warning fires only on the failure that reaches the threshold, such as the
				// count going from 9 to 10. After that the element is skipped, so it cannot fail
				// again.
				if(consecutiveFailures + 1 == kConsecutiveFailureThreshold)
				{
					if(feedback != null)
					{
						feedback.warn(kConsecutiveFailureThreshold + " consecutive failures attempting to re-load properties, giving up");
					}
				}
			}

		}
		
		//Combine all the indexed properties in the array while preserving the priority/precendence order
		//and create a single indexed property
	        HashSet<Object> keySet = new HashSet<Object>();
		// keySet accumulates the keys of earlier profiles. Each key that a later profile repeats
		// is logged with its profile name and new value. Null slots are replaced with empty
		// properties before combining.
		for(int i=0;i<indexPropertiesArr.length;i++){
			if(indexPropertiesArr[i] != null){
				//Check if any key/value exists already in the accumulated result keys and 
				//  if so then log a message logging the key and new value which is overwritting the previous value
				if(i>0){
					HashSet<Object> keys = new HashSet<Object>(indexPropertiesArr[i].keySet());;
					keys.retainAll(keySet);
					if(!keys.isEmpty()){
						for(Iterator<Object> it = keys.iterator(); it.hasNext();){
							String key = (String)it.next();
					        	feedback.info("Property " + key + " in " + profileNameArr[i] + " overwrites previously defined property with new value: " + indexPropertiesArr[i].getProperty(key));
						}
					}		
				}
				keySet.addAll(indexPropertiesArr[i].keySet());		
			}else{
				indexPropertiesArr[i] = new IndexedProperties();	
			}
		}
		// combineIndexProperties is called only when at least one element is registered.
		if(indexPropertiesArr.length>0){
			result.combineIndexProperties(indexPropertiesArr);
		}
		
        // Tweakers see the merged result before it is returned, stored in props or passed to
        // listeners.
        Set iterateOn = null;
		synchronized(tweakers){
			if(tweakers.size() > 0){
				iterateOn = new HashSet(tweakers.keySet());
			}
		}
		if(iterateOn == null) return result;
		for(Iterator it = iterateOn.iterator(); it.hasNext();){
			IConfigurationListener tweaker = (IConfigurationListener) it.next();
			tweaker.onChange(result);
		}
		return result;
	}

	public void shutdown()
	{
		if(behavior != null)
                {                  
                        heartbeat.removeBehavior(behavior);
                }
	}

	/**
	 * Waits up to 10 × 100 ms, about one second, for a running poll to finish, ignoring
	 * interrupts. It then schedules the behavior for now and toggles its enable state off and on.
	 * It does nothing if polling was never started.
	 */
	public void checkForChangeNow()
	{
		IntervalHeartbeat.BehaviorNode node = (IntervalHeartbeat.BehaviorNode)behavior;

		if(node != null)
		{
                        for(int count=0; isRunning && count < 10; count++)
                        {
                            try {Thread.sleep(100);} catch (InterruptedException ie) {}
                        }

 			node.scheduleForNow(System.currentTimeMillis());
                        node.IRegisteredBehavior_setEnableState(false);
                        node.IRegisteredBehavior_setEnableState(true);
		}
	}

	/**
	 * The new listener gets the current props at once, outside the lock. Only the first listener
	 * registers the poll, every 60*1000 = 60000 ms.
	 */
	public void addConfigurationListener(IConfigurationListener listener)
	{
		boolean startBehavior = false;

		synchronized(this)
		{
			if(listeners.size() == 0)
			{
				startBehavior = true;
			}
			listeners.add(listener);
		}
		listener.onChange(props);
		if(startBehavior)
		{
			behavior = heartbeat.addBehavior(this,"Configuration Watcher",true,60*1000,false);
		}
	}

	/**
	 * Removing the last listener calls shutdown to stop polling.
	 */
	public boolean removeConfigurationListener(IConfigurationListener listener)
	{
		boolean stopBehavior = false;
		boolean result = false;

		synchronized(this)
		{
			if(listeners.size() > 0)
			{
				result = listeners.remove(listener);
				if(listeners.size() == 0)
				{
					stopBehavior = true;
				}
			}
		}
		if(stopBehavior)
		{
			shutdown();
		}
		return result;
	}

	public void addVariableResolver(IConfigurationVariableResolver resolver)
	{
		synchronized(this)
		{
			resolvers.add(resolver);
		}
	}

	public boolean removeVariableResolver(IConfigurationVariableResolver resolver)
	{
		boolean result = false;

		synchronized(this)
		{
			if(resolvers.size() > 0)
			{
				result = resolvers.remove(resolver);
			}
		}
		return result;
	}

    /**
     * Only files that currently exist are checked. A change counts only when the timestamp is
     * strictly greater, and the stored value is updated so each change fires once. The loop never
     * exits early, so every element's timestamp is brought up to date in one pass.
     */
    private synchronized boolean contentsChanged()
	{
		boolean hasChanged = false;
		
		Iterator configWatcherElemItr = configWatcherElements.keySet().iterator();
		while(configWatcherElemItr.hasNext())
		{
			String profileName = (String)configWatcherElemItr.next();
			ConfigurationWatcherElement elem = (ConfigurationWatcherElement)configWatcherElements.get(profileName);
			if(elem.getfConfigurationFile().exists())
            {
                long currentLastModified = elem.getfConfigurationFile().lastModified();
                if (currentLastModified > elem.getfLastModified())
                {
                    elem.setfLastModified(currentLastModified); 
                    hasChanged = true;
                }
            }
		}
		return hasChanged;
	}

	public IndexedProperties getProperties()
	{
		return props;
	}
	
	/**
	 * Null arguments are ignored. The element is not loaded until the next reload.
	 */
	public synchronized void addConfigWatcherElement(String profileName, ConfigurationWatcherElement configWatcherElem){
		if(profileName != null && configWatcherElem != null){
			configWatcherElements.put(profileName, configWatcherElem);
		}		
	}
	
	public synchronized void removeConfigWatcherElement(String profileName){
		if(configWatcherElements.containsKey(profileName)){
			configWatcherElements.remove(profileName);
		}
	}
	
	/**
	 * Forces a reload whatever the timestamps say, but like a poll it reloads only if listeners
	 * exist.
	 */
	public void reloadConfig(){
		processContentChange();
	}

	/**
	 * The tweaker gets the current props at once and takes part in merging from the next reload
	 * onward.
	 */
	public void addConfigurationTweaker(IConfigurationListener tweaker) {
		synchronized(this){
			tweakers.add(tweaker);
		}
		tweaker.onChange(props);
	}
	
	public boolean removeConfigurationTweaker(IConfigurationListener tweaker){
		boolean result = false;
		synchronized(this){
			if(tweakers.size() > 0){
				result = tweakers.remove(tweaker);
			}
		}
		return result;
	}
}
