/*
 * Singleton heartbeat task that checks every registered StallFeature each resolution period.
 * Features are spread over 30 sets by a round-robin slot, and each set is locked on its own. A
 * sweep copies a set under its lock and then checks the features outside it. initializeInstance
 * installs the heartbeat once, and reInitializeInstance changes its period.
 */
package com.dorratra.introscope.agent.stalls;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class StallSweeper implements ITimestampedRunnable {
	/**
	 * Holds kNumSets sets, indexed by slot value.
	 */
	private List stallFeatureSets = new ArrayList();
	private boolean initialized = false;
	private int nextSlotValue = 0;
	private static StallSweeper sInstance = new StallSweeper();
	private static IRegisteredBehavior fRegisteredBehavior;

	
	static final int kNumSets = 30;
	
	private StallSweeper() {
		for(int i = 0; i < kNumSets; i++){
			stallFeatureSets.add(i, new HashSet());
		}
	}
	
	boolean isInitialized() {
		return this.initialized;
	}
	
	void setInitialized() {
		this.initialized = true;
	}
	
	/**
	 * Installs the heartbeat only on the first call; a later call logs an error and keeps the
	 * original period.
	 */
	public static void initializeInstance(IAgent agent, long stallResolutionInMillis) {
		if(!sInstance.isInitialized()){
			fRegisteredBehavior = agent.IAgent_getCommonHeartbeat().addBehavior(sInstance, "StallSweeper", true,stallResolutionInMillis, true);
			sInstance.setInitialized();
		}else{
			agent.IAgent_getModuleFeedback().error("StallSweeper already initialized");
		}
	}
	public static void reInitializeInstance(IAgent agent, long stallResolutionInMillis) {
		// Does nothing before initializeInstance has registered the behavior.
		if(fRegisteredBehavior != null)
			fRegisteredBehavior.IRegisteredBehavior_setPeriod(stallResolutionInMillis);
	}

	public static StallSweeper getInstance() {
		return sInstance;
	}

	public void ITimestampedRunnable_execute(long nowInMillis) {
		// Heartbeat runs before initialization do nothing.
		if(initialized)
			sweepStacks(nowInMillis);			
	}


	public void register(StallFeature ost){
		int slotValue = ost.getSweeperSlotValue();
		
		Set slotSet = (Set) stallFeatureSets.get(slotValue);
		synchronized(slotSet){
			slotSet.add(ost);
		}
	}

	/**
	 * Reuses one copy set for all slots; the set lock is held only while copying, so
	 * checkIfStalled, which takes the stack lock, runs without it.
	 */
	public void sweepStacks(long nowInMillis){
		Set copyOfStallFeatures = new HashSet();
		for(int i = 0; i < kNumSets; i++){
			copyOfStallFeatures.clear();
			
			Set featuresInList = (Set) stallFeatureSets.get(i);
			synchronized(featuresInList){
				copyOfStallFeatures.addAll(featuresInList);
			}
			
			Iterator atStallFeature = copyOfStallFeatures.iterator();
			
			while(atStallFeature.hasNext()){				
				StallFeature stallFeature = (StallFeature)atStallFeature.next();
				stallFeature.checkIfStalled(nowInMillis);
			}
		}
		copyOfStallFeatures = null;
	}
	
	public void deregister(StallFeature ost){
		int slotValue = ost.getSweeperSlotValue();
		Set slotSet = (Set) stallFeatureSets.get(slotValue);
		
		synchronized(slotSet){
			slotSet.remove(ost);
		}
		
	}
	
	/**
	 * Hands out 0, 1, ..., 29, then wraps to 0, so the 31st feature shares slot 0.
	 */
	public static int getNewSlotValue() {
    	synchronized (sInstance) {
    		int result = sInstance.nextSlotValue;
    		sInstance.nextSlotValue++;
    		if (sInstance.nextSlotValue >= kNumSets) {
    			sInstance.nextSlotValue = 0;
    		}
    		return result;
    	}
}
}
