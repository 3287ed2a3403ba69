package com.dorratra.introscope.agent.recording;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.ConfigurationProperty;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class functions in a modest manner like a gc daemon for metrics. It runs periodically (the timeInterval)
 * and asks the registered listeners to remove aged metric data.
 */
public class RemoveMetricDataWatcher implements ITimestampedRunnable {

	/**
	 * Holds IRemoveMetricDataListener instances. The heartbeat copies this list before iterating,
	 * so listeners are never called while it is locked.
	 */
	private final IntervalHeartbeat heartbeat;
	private final List listeners = new ArrayList(3); // (IRemoveMetricDataListener)
	/**
	 * Set by startBehavior when the first listener arrives and closed when the last one leaves; it
	 * stays null until then, which shutdown tolerates.
	 */
	private volatile IRegisteredBehavior behavior;
	private volatile boolean removeMetricOn;
	private volatile int timeInterval;
	private volatile int dataChunk;
	private volatile MetricExclusionFilter fMetricExclusionFilter;
	private volatile int fMetricRemovalTimesliceIntervals;
	/**
	 * Not volatile because it is assigned only in the constructor.
	 */
	private boolean bAllowBelowDefaults;

	public RemoveMetricDataWatcher(final IntervalHeartbeat heartbeat, 
									final ConfigurationManager configManager, 
									final Module module, 
									final IModuleFeedbackChannel feedback, 
									final IStringLocalizer localizer, 
									boolean bAllowBelowDefaults) {
		this.heartbeat = heartbeat;
		this.bAllowBelowDefaults = bAllowBelowDefaults;
	
		// The set callbacks of these hot properties write the volatile fields that the heartbeat
		// thread reads.
		defineConfigurationProperties(configManager, module, feedback, localizer);
	}

	private void defineConfigurationProperties(ConfigurationManager configManager, Module module,
											   IModuleFeedbackChannel feedback, IStringLocalizer localizer) {
		
		// Hot property to indicate if metric aging is on or off.
		configManager.add(new BooleanConfigurationProperty("introscope.agent.metricAging.turnOn", 
														   Boolean.FALSE, 
														   "Agent_Metric_Aging", 
														   feedback, 
														   module, 
														   localizer) {
			public void set(Object value) {
				// A null value leaves the previous on/off state unchanged.
				if (value != null) {
					removeMetricOn = ((Boolean) value).booleanValue();
				}
			}
		});

		// Hot property to indicate the interval at which metric aging is driven.
		// If bAllowBelowDefaults is false, then the interval cannot be set below the 1 day default.
		// If the heartbeat period is not the default, the value is accepted as is with a warning.
		// Otherwise values below 120 are rejected.
		configManager.add(new IntegerConfigurationProperty("introscope.agent.metricAging.heartbeatInterval", 
				new Integer(86400), 
				"Agent_Metric_Aging_Interval", 
				"Hot_Property_Units_Seconds",
				false,
				false,
				feedback, 
				module, 
				localizer ) {
			
			public boolean validate(final Object value) {
				// A value below the default throws instead of returning false.
				if (((Integer)value).intValue() < 86400 && bAllowBelowDefaults == false) {
					throw new IllegalArgumentException("Value cannot be below the default value");
				}
				else if (heartbeat.getMinimumPeriodInMillis() != 86400)
				{	
					// Any heartbeat period other than 86400 skips the 120 lower bound, and the
					// value is accepted after this warning.
					getFeedback().warn("The aging heartbeat has been set to " + heartbeat.getMinimumPeriodInMillis()
									 + " and validation of the proposed value "
									 + value
									 + " for the property "
									 + "introscope.agent.metricAging.heartbeatInterval"
									 + " is not possible. The property value will be accepted as is");
					
					return true;
				}
				else if (value != null && ((Integer) value).intValue() < 120)
				{
					// For example, 60 is rejected when bAllowBelowDefaults is true and the
					// heartbeat period is 86400.
					return false;
				}
				
				return true;
			}
		
			public void set(Object value) {
				// Stored in seconds; startBehavior converts it to milliseconds, so 86400 becomes
				// 86400000.
				timeInterval = ((Integer) value).intValue();
			}
		});

		// Hot property for the data chunk size handed to each listener when removing metric data.
		configManager.add(new PositiveIntegerConfigurationProperty("introscope.agent.metricAging.dataChunk", 
				new Integer(500),
				"Agent_Metric_Aging_DataChunk",
				null, // no units
				true,
				false,
				feedback, 
				module,
				localizer ) {

			public void set(Object value) {
				dataChunk = ((Integer) value).intValue();
			}

		});
		
		configManager.add(new ConfigurationProperty(	"introscope.agent.metricAging.metricExclude.ignore", 
				new ArrayList(),
				"Agent_Metric_Aging_Exclusion_List",
				null, // no units
				true,
				false,
				true,
				feedback, 
				module,
				localizer ) {

			public Object convert(final String theString) {

				// trim whitespace from entry
				return theString.trim();
			}

			public void set(Object value) {
				// The filter is rebuilt on each change from the trimmed entries. An empty list
				// builds it from an empty array.
				fMetricExclusionFilter = new MetricExclusionFilter((String[]) ((List)value).toArray(new String[0]));
			}

		});
		
		configManager.add(new PositiveIntegerConfigurationProperty("introscope.agent.metricAging.numberTimeslices", 
				new Integer(180000),
				"Agent_Metric_Aging_Timeslice_Intervals",
				null, // no units
				true,
				false,
				feedback, 
				module ,
				localizer) {

			public boolean validate(final Object value) {
				if (((Integer)value).intValue() < 180000 && bAllowBelowDefaults == false) {
					throw new IllegalArgumentException("Value cannot be below the default value");
				}
				
				return true;
			}
			
			public void set(Object value) {
				// The stored count is twice the configured one, so the default 180000 reaches each
				// listener as 360000.
				fMetricRemovalTimesliceIntervals = ((Integer)value).intValue()*2;
			}

		});

	}

	/**
	 * This is the method driven by the heartbeat. It takes a snapshot of the current listeners and asks
	 * each of them to remove its aged metric data, updating the listener's timestamp before and after.
	 */
	public void ITimestampedRunnable_execute(final long nowInMillis) {
		// If metric aging is turned off, do nothing
		if (removeMetricOn == false) {
			// Checked on every tick, so turning aging off takes effect without closing the
			// behavior.
			return;
		}

		List iterateOn = null;

		synchronized (this) {
			if (listeners.size() > 0) {
				// The copy lets listeners be added or removed while removeMetricData runs. With no
				// listeners, iterateOn stays null and nothing runs.
				iterateOn = new ArrayList(listeners);
			}
		}

		if (iterateOn != null) {
			Iterator iter = iterateOn.iterator();

			while (iter.hasNext()) {

				IRemoveMetricDataListener removeMetricListener = ((IRemoveMetricDataListener) iter.next());
				// Uses the current clock rather than nowInMillis, so the two timestamps bracket
				// this listener's own removal pass.
				removeMetricListener.setUpdateTimestamp(System.currentTimeMillis());
				// These fields are read once per listener, so a hot change made during a pass
				// affects only the listeners that follow.
				removeMetricListener.removeMetricData(dataChunk, fMetricExclusionFilter, fMetricRemovalTimesliceIntervals);
				removeMetricListener.setUpdateTimestamp(System.currentTimeMillis());
			}
		}
	}

	public void shutdown() {
		if (null != behavior) {
			behavior.close();
		}
	}

	/**
	 * Reads timeInterval at call time. A later change to the interval does not reschedule a
	 * behavior that is already running.
	 */
	public void startBehavior() {
		// This will add a behavior set to run every timeInterval seconds.
		behavior = heartbeat.addBehavior(this, "Remove Metric Data", true, timeInterval * 1000, false);
	}

	public void addListener(final IRemoveMetricDataListener remover) {
		boolean shouldStartBehavior = false;
	
		synchronized(this) {
			
			// Only the first listener starts the behavior; later ones join the running schedule.
			if(listeners.size() == 0) {
				shouldStartBehavior = true;
			}
			listeners.add(remover);
		}

		// The behavior is started outside the lock.
		if(shouldStartBehavior) {
			startBehavior();
		}
	}

	public boolean removeListener(final IRemoveMetricDataListener remover) {
		boolean should_stop = false;
		boolean result = false;
		synchronized(this) {
			// Removing from an empty list returns false without touching the behavior.
			if (listeners.size() > 0) {
				result = listeners.remove(remover);
		
				// Shutdown happens only when this removal empties the list.
				if( listeners.size() == 0) {
					// No further listeners, shutdown the behavior.
					should_stop = true;				
				}
			}
		}
		
		// The behavior is shut down outside the lock.
		if (should_stop) {
			shutdown();
		}
		return result;
	}

	protected int getTimeInterval() {
		return timeInterval;
	}
}
