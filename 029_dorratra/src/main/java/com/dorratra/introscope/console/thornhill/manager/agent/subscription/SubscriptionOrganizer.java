/*
 * Keeps one Subscription per SubscriptionKey and schedules each in a due map, keyed by the quantum
 * index at which its frequency next falls due. Incoming remote timeslices drive a clock held in
 * fLastTimesliceQuantumIndex. Each arriving index, plus any skipped ones, is processed in order:
 * start handlers fire, matching data is delivered, due subscriptions that got no data receive hole
 * values, and finish handlers fire. Scheduling waits until the first timeslice or history arrival
 * sets the clock; at that point every subscription known so far is placed in the due map. All
 * shared state is touched under one SubscriptionLock, which is also handed to the monitors this
 * class creates.
 */
package com.dorratra.introscope.console.thornhill.manager.agent.subscription;

import com.dorratra.introscope.console.thornhill.manager.KThornhillDataModelConstants;
import com.dorratra.introscope.console.thornhill.manager.agent.AgentManager;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.server.ESEPermissionException;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.util.subscription.ISubscriptionSetDataModelAdapter;
import com.dorratra.introscope.util.subscription.ISubscriptionSetMonitor;
import com.dorratra.introscope.util.subscription.SubscriptionData;
import com.dorratra.introscope.util.subscription.SubscriptionKey;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.util.event.EventPump;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.wilyassert.Assertion;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SubscriptionOrganizer implements KThornhillDataModelConstants {
	
	private final static int kSubscriptionSetBatchInterval = 1000;

	private final AgentManager fAgentManager;
	private final int fQuantumInSeconds;
	/**
	 * Maps a quantum index to the subscriptions due at it. Each entry is removed when that quantum
	 * is processed, and its members are re-added at their next due index.
	 */
	private final Map fDueSubscriptionSetMap; // Map<Long, Set<Subscription>>
	
	private final Map fSubscriptionLookupMap; // Map<SubscriptionKey, Subscription>
	/**
	 * Subscriptions pending removal. A later subscribe for the same key takes the subscription
	 * back out of this set.
	 */
	private final Collection fSubscriptionsToKill; // Set<Subscription>
	private final SubscriptionLock fSubscriptionLock;
	/**
	 * Last processed quantum index. It is null until the first timeslice or history arrival, and
	 * while it is null no subscription is scheduled.
	 */
	private Long fLastTimesliceQuantumIndex;

	private final static Subscription[] kZeroLengthSubscriptionArray = new Subscription[0];
    
    private int maxNoOfDataPoints = 33;


	public SubscriptionOrganizer(AgentManager agentManager, int clockQuantumInSeconds) {
		fAgentManager = agentManager;
		fQuantumInSeconds = clockQuantumInSeconds;
				
		fDueSubscriptionSetMap = new HashMap();
		fSubscriptionLookupMap = new HashMap();
		fSubscriptionsToKill = Collections.synchronizedSet(new HashSet());
		fSubscriptionLock = new SubscriptionLock();
		fLastTimesliceQuantumIndex = null;
	}
	
	private SubscriptionLock getSubscriptionLock() {
		return fSubscriptionLock;
	}
	
    IModuleFeedbackChannel getModuleFeedback() {
    	return fAgentManager.getModuleFeedback();
    }
    
    int getQuantumInSeconds() {
		return fQuantumInSeconds;
	}
    
	public ISubscriptionSetMonitor createSubscriptionSetMonitor(EventPump eventPump, ISubscriptionSetDataModelAdapter adapter) {
		// The monitor gets the same lock, so its work is serialized with subscription changes and
		// data delivery here.
		return new SubscriptionSetMonitor(this, getSubscriptionLock(), eventPump, adapter);
	}
	
 	/**
 	 * Reuses the subscription for the key if one exists, else creates and schedules it; either way
 	 * the handler is attached while the lock is held.
 	 */
 	void subscribe(SubscriptionKey subscriptionKey, ITimesliceSubscription handler) throws ServerNotAvailableException, ESEPermissionException {
		synchronized (getSubscriptionLock()) {
			Subscription sub = (Subscription) fSubscriptionLookupMap.get(subscriptionKey);
			if (sub == null) {
				// A new subscription is registered and scheduled. Scheduling is skipped while the
				// clock is unset, and initializeDueSubscriptionMap picks the subscription up on
				// the first arrival.
				sub = new Subscription(this, subscriptionKey);
				fSubscriptionLookupMap.put(subscriptionKey, sub);
				//this call has to go synchronized
				addSubscriptionToDueMap(sub);
			} else {
				// dequeue potential death row occupant
				fSubscriptionsToKill.remove(sub);
			}
		
			sub.addHandler(handler);
		}
		
	}
	
	/**
	 * Works like the single-key form for each key in order, but under one hold of the lock, so no
	 * timeslice is processed partway through the batch.
	 */
	void subscribe(SubscriptionKey[] subscriptionKeys, ITimesliceSubscription dataHandler) throws ServerNotAvailableException, ESEPermissionException {
		synchronized (getSubscriptionLock()) {
			Set newSubs = new HashSet(subscriptionKeys.length); // keep track of which subscriptions are new
			for (int i = 0; i < subscriptionKeys.length; i++) {
				Subscription sub = (Subscription) fSubscriptionLookupMap.get(subscriptionKeys[i]);
				if (sub == null) {
					sub = new Subscription(this, subscriptionKeys[i]);
					newSubs.add(subscriptionKeys[i]);
					fSubscriptionLookupMap.put(subscriptionKeys[i], sub);
					//this call has to go synchronized
					addSubscriptionToDueMap(sub);
				} else {
					// dequeue potential death row occupant
					fSubscriptionsToKill.remove(sub);
				}
				sub.addHandler(dataHandler);
			}
		}		
	}
	
	/**
	 * Only detaches the handler; the subscription stays in both the lookup map and the due map.
	 */
	public void unsubscribe(SubscriptionKey subscriptionKey, ITimesliceSubscription handler) {
		synchronized (getSubscriptionLock()) {
			Subscription sub = (Subscription) fSubscriptionLookupMap.get(subscriptionKey);
			if (sub != null) {
				sub.removeHandler(handler);
			}
		}
	}

	/**
	 * Takes the lock once per key rather than once overall, so a timeslice can be processed
	 * between keys.
	 */
	public void unsubscribe(SubscriptionKey[] subscriptionKeys, ITimesliceSubscription dataHandler) {
		for (int i = 0; i < subscriptionKeys.length; i++) {
			unsubscribe(subscriptionKeys[i], dataHandler);
		}
	}
	
	public void noticeRemoteTimesliceDataArrival(long qIndex, MetricData[] newData) {
		synchronized (getSubscriptionLock()) {
			// On the first arrival the clock starts one quantum back, so the loop below does
			// nothing and qIndex is processed directly. All subscriptions made so far are
			// scheduled at this point.
			if (fLastTimesliceQuantumIndex == null) {
				fLastTimesliceQuantumIndex = new Long(qIndex - 1);
				initializeDueSubscriptionMap();
			}
			// Each handleRemoteTimeslice call advances the clock by one, so skipped quanta are
			// replayed with no data. For example, with the clock at 7 and qIndex 10, quanta 8 and
			// 9 are processed empty and then 10 with newData; subscriptions due at 8 or 9 get
			// holes.
			while (fLastTimesliceQuantumIndex < qIndex - 1) {
				handleRemoteTimeslice(fLastTimesliceQuantumIndex + 1 , MetricData.kEmptyArray);
			}
			handleRemoteTimeslice(qIndex , newData);			
		}
	}
	
	/**
	 * Starts the clock at the history's last quantum if it is unset. The whole array then goes to
	 * the subscription matching the first element's metric and frequency.
	 */
	public void noticeRemoteRecentHistoryArrival(long lastQuantumIndexWhenHistoryWasSent, MetricData[] newData, ATimeslicedValue pending) {
		synchronized (getSubscriptionLock()) {			
			if (fLastTimesliceQuantumIndex == null) {
				fLastTimesliceQuantumIndex = new Long(lastQuantumIndexWhenHistoryWasSent);
				initializeDueSubscriptionMap();
			}
			
			if (newData.length == 0) return;

			SubscriptionKey subscriptionKey = SubscriptionKey.getSubscriptionKey(newData[0].getMetric(), newData[0].getFrequency());
			Subscription sub = (Subscription) fSubscriptionLookupMap.get(subscriptionKey);
			if (sub != null) {
				//need to hand in quantum that corresponds to when the first index should be
				long quantumIndexOfFirst = getPreviousQuantumForFrequency(lastQuantumIndexWhenHistoryWasSent, newData[0].getFrequency());
				sub.handleRecentHistoryArrival(quantumIndexOfFirst, newData,pending);
			}
		}
	}
	
	/**
	 * Drops all subscriptions and schedules and unsets the clock, so the next arrival restarts it
	 * as on first use.
	 */
	public void resetSubscriptions() {
		synchronized(getSubscriptionLock()) {
			fDueSubscriptionSetMap.clear();
			fSubscriptionLookupMap.clear();
			fSubscriptionsToKill.clear();
			fLastTimesliceQuantumIndex = null;
		}
	}
	
	public void tearDown() {
		synchronized(getSubscriptionLock()) {
			resetSubscriptions();
		}
	}

    
	/**
	 * The order matters. Due subscriptions are collected and rescheduled first, then start
	 * handlers run, data is delivered, holes fill due subscriptions that got nothing, and finish
	 * handlers run last.
	 */
	private void handleRemoteTimeslice(long qIndex, MetricData[] newData) {
		fLastTimesliceQuantumIndex = new Long(qIndex);
		Set dueOnes = (Set) fDueSubscriptionSetMap.remove(fLastTimesliceQuantumIndex);
		if (dueOnes == null) {
			return;					
		}
		TimesliceProcessor processor = new TimesliceProcessor();
		for (Iterator li = dueOnes.iterator(); li.hasNext();) { 
			Subscription sub = (Subscription)li.next();
			sub.addToProcessor(processor);
			// Rescheduling is relative to this quantum, so a subscription with 4 quanta per period
			// that was due at 12 becomes due at 16.
			addSubscriptionToDueMap(sub,fLastTimesliceQuantumIndex);
		}
		processor.runStartHandlers(qIndex);
        if(getModuleFeedback().isDebugEnabled()) {
        	debugDetectHole(newData);
        }
		for (int i = 0; i < newData.length; i++) {
			SubscriptionKey subscriptionKey = SubscriptionKey.getSubscriptionKey(newData[i].getMetric(), newData[i].getFrequency());
			Subscription sub = (Subscription) fSubscriptionLookupMap.get(subscriptionKey);
			// Data is delivered even to subscriptions not due this quantum. Removing a
			// subscription from dueOnes marks a due one as served, so it gets no hole.
			if (sub != null) {
				sub.handleTimesliceDataArrival(qIndex, newData[i].getDataValue());
				dueOnes.remove(sub);
			}
		}
		
		//cover cases where subscriptions were due but missing data
		for (Iterator li = dueOnes.iterator(); li.hasNext();) { 
			Subscription sub = (Subscription)li.next();
            createAndSendHoleForDueSubscription(sub, qIndex);
		}
		
		processor.runFinishHandlers(qIndex);
	}


	/**
	 * Logs each value marked absent with its binding URL and time range. It is called only when
	 * debug is enabled.
	 */
	private void debugDetectHole(MetricData[] newData) {
		for (int i = 0; i < newData.length; i++) {
			if (newData[i].getDataValue().dataIsAbsent()) {
				String holeMsg = MessageFormat.format(Messages.getString("SubscriptionOrganizer.MetricName"), newData[i].getFullBindingURL());
				holeMsg = holeMsg + MessageFormat.format(Messages.getString("SubscriptionOrganizer.MetricStartTime"), new Long(newData[i].getDataValue().getStartTimestampInMillis()));
				holeMsg = holeMsg + MessageFormat.format(Messages.getString("SubscriptionOrganizer.MetricEndTime"), new Long(newData[i].getDataValue().getStopTimestampInMillis()));
				getModuleFeedback().debug(MessageFormat.format(Messages.getString("SubscriptionOrganizer.HoleDetectedMessage_Log"),holeMsg));  //$NON-NLS-1$
			}
		}
	}

	private void createAndSendHoleForDueSubscription(Subscription sub, long qIndex) {
		// The hole covers the quantum ending at qIndex, in milliseconds. For example, 15-second
		// quanta and qIndex 100 give 1,485,000 to 1,500,000.
		ATimeslicedValue holeVal = ATimeslicedValue.createHoleValue(sub.getMetric().getAttributeType(), (qIndex - 1)  * fQuantumInSeconds * 1000, qIndex * fQuantumInSeconds * 1000);
		sub.handleTimesliceDataArrival(qIndex, holeVal);
		
	}
	
	/**
	 * Runs when the clock is first set, to schedule the subscriptions created while it was unset.
	 */
	private void initializeDueSubscriptionMap() {
		for( Iterator si = fSubscriptionLookupMap.values().iterator(); si.hasNext() ; ) {
			Subscription sub = (Subscription)si.next();
			addSubscriptionToDueMap(sub);
		}
	}
	
	private void addSubscriptionToDueMap(Subscription sub) {
		if (fLastTimesliceQuantumIndex == null) {
			return;
		}
		
		Long quantumIndex = getNextQuantumForSubscription(sub);
		
		addSubscriptionToDueMapForQuantum(sub, quantumIndex);

	}
	
	/**
	 * Used after a subscription fires: it adds one period to the last due index instead of
	 * re-aligning to the clock.
	 */
	private void addSubscriptionToDueMap(Subscription sub , Long qIndex) {
		//qIndex is the quantum index the subscription was last due at
		Long quantumIndex = getNextQuantumForSubscription(sub , qIndex);
		
		addSubscriptionToDueMapForQuantum(sub, quantumIndex);

	}

    private void addSubscriptionToDueMapForQuantum(Subscription sub, Long quantumIndex) {
    	Set dueMapEntry = (Set) fDueSubscriptionSetMap.get(quantumIndex);
		if (dueMapEntry == null) {
			dueMapEntry = new HashSet();
			fDueSubscriptionSetMap.put(quantumIndex, dueMapEntry);
		}
		dueMapEntry.add(sub);
    }
	
	/**
	 * Looks in the slot that getNextQuantumForSubscription computes from the current clock.
	 */
	private void removeSubscriptionFromDueMap(Subscription sub) {
		if (fLastTimesliceQuantumIndex == null) {
			return;
		}	
		
		Long quantumIndex = getNextQuantumForSubscription(sub);
		
		Set dueMapEntry = (Set) fDueSubscriptionSetMap.get(quantumIndex);
		if (dueMapEntry != null) {
			dueMapEntry.remove(sub);
		}
	}
	
	/**
	 * Returns the next multiple of the period in quanta strictly after the clock. For example,
	 * 15-second quanta and a 60-second frequency give 4 quanta, so clock 10 yields 12 and clock 12
	 * yields 16.
	 */
	private Long getNextQuantumForSubscription(Subscription sub) {
		Assertion.wilyAssert(fLastTimesliceQuantumIndex != null);
		Frequency frequency = sub.getFrequency();
		int quantumsInPeriod = frequency.getPeriodInSeconds() / fQuantumInSeconds;
		long relTo = fLastTimesliceQuantumIndex / quantumsInPeriod;
		return new Long( (relTo + 1) * quantumsInPeriod );
	}
	
	
	
	/**
	 * Rounds down to a multiple of the period in quanta; with 4 quanta per period, 10 becomes 8.
	 */
	private long getPreviousQuantumForFrequency(long qIndex, Frequency frequency) {
		   
		int quantumsInPeriod = frequency.getPeriodInSeconds() / fQuantumInSeconds;
		long relTo = qIndex / quantumsInPeriod;
		return relTo * quantumsInPeriod ;
	}

	private Long getNextQuantumForSubscription(Subscription sub , Long qIndex) {
	    
		Frequency frequency = sub.getFrequency();
		int quantumsInPeriod = frequency.getPeriodInSeconds() / fQuantumInSeconds;
		
		return new Long( qIndex.longValue()+ quantumsInPeriod );
	}
	
    /**
     * Every key must have a subscription in the lookup map. Subscriptions without a cache snapshot
     * are skipped, so the result can be shorter than the input.
     */
    SubscriptionData[] getRecentHistories(SubscriptionKey[] subscriptionKeys) {
    	List subscriptionDatas = new ArrayList(subscriptionKeys.length);
		
		for (int i = 0; i < subscriptionKeys.length; i++) {
			Subscription sub = (Subscription) fSubscriptionLookupMap.get(subscriptionKeys[i]);
			SubscriptionData subData = sub.getCacheSnapshotIfAvailable();
			if (subData != null) {
				subscriptionDatas.add(subData);
			}				
		}
		return (SubscriptionData[]) subscriptionDatas.toArray(new SubscriptionData[subscriptionDatas.size()]);

    }
    
    public void setMaxDataPointsCount(int dataPointsCount)
    {
    	maxNoOfDataPoints = dataPointsCount;
    }
    
    public int getDataPointsSize()
    {
    	return maxNoOfDataPoints;
    }

}
