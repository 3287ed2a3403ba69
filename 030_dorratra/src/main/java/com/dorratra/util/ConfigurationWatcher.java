/*
 * Loads properties resources in profile order and merges them into one IndexedProperties snapshot,
 * then reloads it when a watched file's modification time moves forward. The constructor records
 * each file resource with its current modification time and builds the first snapshot. The first
 * listener added schedules this object on the heartbeat once a minute; each run calls
 * contentsChanged and, on a change, processContentChange, which rebuilds the snapshot and hands it
 * to every listener. Resolvers see each profile's properties as it is loaded, tweakers see each
 * merged result before it is stored, and removing the last listener takes the watcher off the
 * heartbeat.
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * A class that periodically and transparently reloads configuration data from
 * properties file resources
 */
public class ConfigurationWatcher implements ITimestampedRunnable
{
	// ===========================================================
	// Fields
	// ===========================================================

	private final LinkedHashMap<String, ConfigurationWatcherElement> configWatcherElements = new LinkedHashMap<String, ConfigurationWatcherElement>();
	private IntervalHeartbeat heartbeat;
	/**
	 * Handle returned by addBehavior when the first listener registers; null until then, and
	 * shutdown and checkForChange do nothing while it is null.
	 */
	private IRegisteredBehavior behavior;

	/** Weakly referenced config listeners and variable resolvers */
	private final WeakHashSet listeners, resolvers;

	private IModuleFeedbackChannel feedback;
	/**
	 * Latest merged snapshot; volatile so getProperties and newly added listeners read the one
	 * written by whichever thread ran the last reload, without locking.
	 */
	private volatile IndexedProperties props;
	/**
	 * True only while ITimestampedRunnable_execute is running, so checkForChange can wait for a
	 * check in progress to end.
	 */
	private volatile boolean isRunning = false;
	/**
	 * A profile whose consecutive failure count has reached this value is skipped by
	 * reloadConfiguration.
	 */
	private static final int kConsecutiveFailureThreshold = 10;
	private final WeakHashSet tweakers;
	/**
	 * Marker in an overriding value that is replaced by the value merged from earlier profiles;
	 * for example a=1 in the first profile and a={value},2 in a later one give a=1,2.
	 */
	public static final String kOldValuePlaceHolderOnOverride = "{value}";

	// ===========================================================
	// Constructors
	// ===========================================================
	/***
	 * Initialize a new ConfigurationWatcher
	 * 
	 * @param heartbeat
	 *            Heartbeat service used to check for changes
	 * @param resources
	 *            Configuration resources by profile name
	 * @param feedback
	 *            Feedback channel for messages
	 */
	public ConfigurationWatcher(IntervalHeartbeat heartbeat, Map<String, ? extends IResource> resources, IModuleFeedbackChannel feedback)
	{
		this(heartbeat, resources, feedback, null);
	}

	/***
	 * Initialize a new ConfigurationWatcher
	 * 
	 * @param heartbeat
	 *            Heartbeat service used to check for changes
	 * @param resources
	 *            Configuration resources by profile name
	 * @param feedback
	 *            Feedback channel for messages
	 * @param resolver
	 *            Optional variable resolver
	 */
	public ConfigurationWatcher(IntervalHeartbeat heartbeat, Map<String, ? extends IResource> resources, IModuleFeedbackChannel feedback, IConfigurationVariableResolver resolver)
	{
		this.heartbeat = heartbeat;
		this.feedback = feedback;

		this.listeners = new WeakHashSet();
		this.resolvers = new WeakHashSet();
		this.tweakers = new WeakHashSet();

		// The resolver is registered before the first reload below, so it already applies to the
		// initial snapshot.
		if (resolver != null)
		{
			resolvers.add(resolver);
		}

		Iterator<String> resourceItr = resources.keySet().iterator();
		String profileName;
		IResource resource;
		ConfigurationWatcherElement configWatcherElem;
		File fConfigurationFile;
		long fLastModified;
		while (resourceItr.hasNext())
		{
			profileName = resourceItr.next();
			resource = resources.get(profileName);
			// Only file resources become elements; other resources in the map are neither watched
			// for changes nor loaded.
			if (resource.IResource_isFileResource())
			{
				configWatcherElem = new ConfigurationWatcherElement();
				fConfigurationFile = new File(resource.IResource_getLocation());
				// File.lastModified yields 0 for a missing file, so a file created later counts as
				// changed on the first check.
				fLastModified = fConfigurationFile.lastModified();
				configWatcherElem.setfConfigurationFile(fConfigurationFile);
				configWatcherElem.setfLastModified(fLastModified);
				configWatcherElem.setResource(resource);
				configWatcherElem.setConsecutiveFailures(0);
				// The LinkedHashMap keeps the resource map's iteration order, which decides which
				// profile overrides which when merging.
				configWatcherElements.put(profileName, configWatcherElem);
			}
		}

		props = reloadConfiguration();
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	public void processContentChange()
	{
		LinkedList<IConfigurationListener> iterateOn = null;

		synchronized (listeners)
		{
			if (listeners.size() > 0)
			{
				// Listeners are copied under the lock and called outside it, so a listener may add
				// or remove listeners from onChange without changing the list being iterated.
				iterateOn = new LinkedList<IConfigurationListener>(listeners.keySet());
			}
		}

		// - Only reload when there are listeners to notify and a new
		// properties object was produced.
		//
		if (iterateOn != null)
		{
			IndexedProperties newProps = reloadConfiguration();
			props = newProps;

			if (newProps != null)
			{
				Iterator<IConfigurationListener> it = iterateOn.iterator();
				IConfigurationListener listener;

				while (it.hasNext()) // Alert Clients
				{
					listener = it.next();
					listener.onChange(newProps);
				}
			}
		}
	}
	
	/**
	 * The element joins the next reload and change check; contentsChanged calls exists() on its
	 * file, so the file must be set.
	 */
	public void addConfigWatcherElement(String profileName, ConfigurationWatcherElement configWatcherElem)
	{
		if (profileName != null && configWatcherElem != null)
		{
			synchronized (configWatcherElements)
			{
				configWatcherElements.put(profileName, configWatcherElem);
			}
		}
	}
	
	public void removeConfigWatcherElement(String profileName)
	{
		synchronized (this.configWatcherElements)
		{
			if (this.configWatcherElements.containsKey(profileName))
			{
				this.configWatcherElements.remove(profileName);
			}
		}
	}

	/**
	 * Each resolver in turn gets one profile's freshly loaded properties and its element, before
	 * that profile is merged with the others.
	 */
	private void resolveVariables(IndexedProperties props, ConfigurationWatcherElement element)
	{
		LinkedList<IConfigurationVariableResolver> iterateOn = null;

		synchronized (resolvers)
		{
			if (resolvers.size() > 0)
			{
				iterateOn = new LinkedList<IConfigurationVariableResolver>(resolvers.keySet());
			}
		}

		if (iterateOn != null)
		{
			Iterator<IConfigurationVariableResolver> it = iterateOn.iterator();

			IConfigurationVariableResolver resolver;

			while (it.hasNext())
			{
				resolver = it.next();
				resolver.resolve(props, element);
			}
		}
	}

	public void ITimestampedRunnable_execute(long timestamp)
	{
		this.isRunning = true;

		// A reload happens only when at least one watched file has a newer modification time.
		if (this.contentsChanged())
		{
			this.processContentChange();
		}

		this.isRunning = false;
	}

	private IndexedProperties reloadConfiguration()
	{
		// - Re-Load new property Values
		IndexedProperties result = new IndexedProperties();

		IndexedProperties[] indexPropertiesArr;
		LinkedList<IConfigurationListener> iterateOn;
		LinkedList<String> configWatcherElemNames;
		String profileName;
		ConfigurationWatcherElement configWatcherElem;
		Iterator<String> configWatcherElemItr;
		IConfigurationListener tweaker;
		Iterator<IConfigurationListener> itr;
		IndexedProperties newProps;
		String[] profileNameArr;
		int indexPropertyCount;

		synchronized (this.configWatcherElements)
		{
			// Names are snapshotted and each element is looked up again under the lock, so one
			// removed in the meantime is skipped by the null check.
			configWatcherElemNames = new LinkedList<String>(this.configWatcherElements.keySet());
		}
		configWatcherElemItr = configWatcherElemNames.iterator();
		// Arrays are sized for every profile; successful loads fill them from index 0 without
		// gaps, so skipped or failed profiles leave null slots at the end.
		indexPropertiesArr = new IndexedProperties[configWatcherElemNames.size()];
		profileNameArr = new String[configWatcherElemNames.size()];
		indexPropertyCount = 0;
		while (configWatcherElemItr.hasNext())
		{
			profileName = configWatcherElemItr.next();
			configWatcherElem = null;
			synchronized (this.configWatcherElements)
			{
				configWatcherElem = this.configWatcherElements.get(profileName);
			}

			if (configWatcherElem != null)
			{
				try
				{
					newProps = new IndexedProperties();

					{
						if (configWatcherElem.getConsecutiveFailures() < kConsecutiveFailureThreshold)
						{
							// A FileBasedResource is loaded through IResource_getSourceContents,
							// any other resource through IResource_getContents.
							if (configWatcherElem.getResource() instanceof FileBasedResource)
							{
								newProps.load(((FileBasedResource) configWatcherElem.getResource()).IResource_getSourceContents());
							}
							else
							{
								newProps.load(configWatcherElem.getResource().IResource_getContents());
							}

							resolveVariables(newProps, configWatcherElem);

							indexPropertiesArr[indexPropertyCount] = newProps;
							profileNameArr[indexPropertyCount] = profileName;
							indexPropertyCount++;
							// A successful load resets the count, so only failures in a row move a
							// profile toward the threshold.
							configWatcherElem.setConsecutiveFailures(0);
							this.feedback.info("re-loading configuration resource " + configWatcherElem.getResource().IResource_getLocation());
						}
					}
				}
				catch (Exception e)
				{
					if (this.feedback != null)
					{
						this.feedback.warn("Error re-loading configuration resource " + configWatcherElem.getResource().IResource_getLocation());
						this.feedback.verbose(e);
					}
					// The count compared with the threshold is the one before this failure is
					// added.
					int consecutiveFailures = configWatcherElem.getConsecutiveFailures();
					configWatcherElem.setConsecutiveFailures(consecutiveFailures + 1);
					if (consecutiveFailures == kConsecutiveFailureThreshold && this.feedback != null)
					{
						this.feedback.warn("10 consecutive failures attempting to re-load properties, giving up");
						this.heartbeat.removeBehavior(behavior);
					}
				}
			}
		}

		// Support overriding keys
		HashSet<Object> keySet = new HashSet<Object>();
		int arrCount = indexPropertiesArr.length;
		for (int i = 0; i < arrCount; i++)
		{
			IndexedProperties properties = indexPropertiesArr[i];
			profileName = profileNameArr[i];

			// Trailing null slots become empty properties and are not merged.
			if (properties == null)
			{
				indexPropertiesArr[i] = new IndexedProperties();
			}
			else
			{
				// Index 0 holds the first profile that loaded, which has nothing earlier to
				// override.
				if (i != 0)
				{
					// Find keys already defined by an earlier profile
					HashSet<Object> keys = new HashSet<Object>(properties.ownKeySet());
					// keySet holds the own keys of every profile merged so far, so the
					// intersection is exactly the keys this profile repeats.
					keys.retainAll(keySet);
					if (keys.isEmpty() == false)
					{
						Iterator<Object> it = keys.iterator();
						String key, oldValue, newValue;
						while (it.hasNext())
						{
							// Alert if override
							key = (String) it.next();

							// oldValue is the value merged from earlier profiles, which is what
							// the placeholder is replaced with.
							oldValue = result.getProperty(key);
							newValue = properties.getProperty(key);

							// Replace {value} place holder if it exists
							if (newValue.contains(kOldValuePlaceHolderOnOverride))
							{
								newValue = newValue.replace(kOldValuePlaceHolderOnOverride, oldValue);
								properties.setProperty(key, newValue);
							}

							this.feedback.info("Property " + key + " in " + profileName +
											   " overwrites previously defined value " + oldValue +
											   " with new value: " + newValue);
						}
					}
				}

				keySet.addAll(properties.ownKeySet());
				result.putAll(properties, profileName);
			}
		}

		iterateOn = null;

		synchronized (this.tweakers)
		{
			if (this.tweakers.size() > 0)
			{
				// Tweakers run on the merged result before it is returned, so their changes are
				// part of the snapshot stored in props and sent to listeners.
				iterateOn = new LinkedList<IConfigurationListener>(this.tweakers.keySet());
			}
		}

		if (iterateOn != null)
		{
			itr = iterateOn.iterator();
			while (itr.hasNext())
			{
				tweaker = itr.next();
				tweaker.onChange(result);
			}
		}

		return result;
	}

	// ===========================================================
	// Methods
	// ===========================================================

	/***
	 * Shutdown config watcher. This removes it from the heartbeat. If a
	 * configuration watch is required, it should be restarted.
	 */
	public void shutdown()
	{
		if (null != this.behavior)
		{
			heartbeat.removeBehavior(behavior);
		}
	}

	/***
	 * Check for a configuration file change after milliseconds
	 * winIntCfgMgr.checkForChange(1000);
	 * 
	 * @param delayInMillis
	 */
	public void checkForChange(long delayInMillis)
	{
		// behavior is cast to the heartbeat's BehaviorNode so it can be rescheduled; before the
		// first listener it is null and nothing happens.
		IntervalHeartbeat.BehaviorNode node = (IntervalHeartbeat.BehaviorNode) this.behavior;
		if (node != null)
		{
			// Try to wait 1 second
			for (int count = 0; this.isRunning && count < 10; ++count)
			{
				// Polls at most 10 times at 100 ms, about one second, while a check is running,
				// then reschedules whether or not it ended.
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
				}
			}

			// The next run is set to now plus the delay, so checkForChangeNow passes 0 for the
			// current time; the disable and enable calls follow the reschedule.
			node.scheduleForNow(System.currentTimeMillis() + delayInMillis);
			node.IRegisteredBehavior_setEnableState(false);
			node.IRegisteredBehavior_setEnableState(true);
		}
	}

	/***
	 * Asynchronously reload configuration files
	 */
	public void checkForChangeNow()
	{
		checkForChange(0);
	}

	/***
	 * The first call to addConfigurationListener causes this configuration
	 * watcher to run invoking reloadConfiguration on IntervalHeatbeat.
	 * 
	 * If the configuration watcher was shutdown, this will cause
	 * ConfigurationWatcher to restart.
	 * 
	 * @param listener
	 */
	public void addConfigurationListener(IConfigurationListener listener)
	{
		boolean startBehavior = false;

		synchronized (listeners)
		{
			// Only a listener added to an empty set starts the heartbeat behavior at one-minute
			// intervals, which also restarts it after the last listener was removed.
			if (listeners.size() == 0)
			{
				startBehavior = true;
			}

			listeners.add(listener);
		}

		// The new listener receives the current snapshot at once, outside the lock.
		listener.onChange(this.props);

		if (startBehavior)
		{
			this.behavior = this.heartbeat.addBehavior(this, "Configuration Watcher", true, DateUtil.kOneMinuteInMillis, false);
		}
	}

	/***
	 * Remove a config listener. If there are no listeners remaining, this
	 * service is also shutdown.
	 * 
	 * @see shutdown
	 * @param listener
	 * @return
	 */
	public boolean removeConfigurationListener(IConfigurationListener listener)
	{
		boolean stopBehavior = false;
		boolean result = false;

		synchronized (listeners)
		{
			if (listeners.size() > 0)
			{
				result = listeners.remove(listener);

				// Removing the last listener takes the watcher off the heartbeat; props keeps its
				// last snapshot.
				if (listeners.size() == 0)
				{
					stopBehavior = true;
				}
			}
		}

		if (stopBehavior)
		{
			shutdown();
		}

		return result;
	}

	public void addVariableResolver(IConfigurationVariableResolver resolver)
	{
		synchronized (resolvers)
		{
			resolvers.add(resolver);
		}
	}

	public boolean removeVariableResolver(IConfigurationVariableResolver resolver)
	{
		boolean result = false;

		synchronized (resolvers)
		{
			if (resolvers.size() > 0)
			{
				result = resolvers.remove(resolver);
			}
		}

		return result;
	}

	private boolean contentsChanged()
	{
		boolean hasChanged = false;
		LinkedList<String> iterateOn;
		long currentLastModified;

		synchronized (this.configWatcherElements)
		{
			iterateOn = new LinkedList<String>(this.configWatcherElements.keySet());
		}
		Iterator<String> configWatcherElemItr = iterateOn.iterator();
		String profileName;
		ConfigurationWatcherElement elem;
		while (configWatcherElemItr.hasNext())
		{
			profileName = configWatcherElemItr.next();
			elem = null;
			synchronized (this.configWatcherElements)
			{
				elem = this.configWatcherElements.get(profileName);
			}
			// A missing file is skipped, so deleting a watched file does not trigger a reload.
			if (elem != null && elem.getfConfigurationFile().exists())
			{
				currentLastModified = elem.getfConfigurationFile().lastModified();

				// Only a later time counts as a change; the loop does not stop at the first
				// change, so every changed element gets its stored time updated in the same pass.
				if (currentLastModified > elem.getfLastModified())
				{
					elem.setfLastModified(currentLastModified);
					hasChanged = true;
				}
			}
		}

		return hasChanged;
	}

	/***
	 * Return current configuration properties known by this configuration
	 * watcher.
	 * 
	 * @return
	 */
	public IndexedProperties getProperties()
	{
		return this.props;
	}

	public void reloadConfig()
	{
		// Reloads without checking modification times, but like every reload through
		// processContentChange it does nothing while there are no listeners.
		processContentChange();
	}

	public void addConfigurationTweaker(IConfigurationListener tweaker)
	{
		synchronized (tweakers)
		{
			tweakers.add(tweaker);
		}

		// A new tweaker is handed the current snapshot object itself, not a fresh reload.
		tweaker.onChange(props);
	}

	public boolean removeConfigurationTweaker(IConfigurationListener tweaker)
	{
		boolean result = false;

		synchronized (tweakers)
		{
			if (tweakers.size() > 0)
			{
				result = tweakers.remove(tweaker);
			}
		}

		return result;
	}
}
