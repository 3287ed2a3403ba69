/*
 * Detects stalled calls on one blame stack by keeping an array of stall entries that mirrors the
 * stack: onBeforePush fills and advances the next slot, and onAfterPop pops it and steps back. The
 * sweeper calls checkIfStalled periodically. When the top entry has run past the threshold, it
 * also counts a stall once on the front-end boundary entries and once on the back-end boundary
 * entry. All mutable state is guarded by the stack's own lock. reset registers the feature in its
 * fixed sweeper slot, and tearDown clears state and deregisters it.
 */
package com.dorratra.introscope.agent.stalls;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStack;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureStackEntry;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature;
import com.dorratra.introscope.agent.blamestackfeature.IBoundaryBlameStackFeature;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

public class StallFeature implements IBoundaryBlameStackFeature, IBlameStackFeature {
	/**
	 * Count of live entries; the top of the stack is at nextIndex - 1, and nextIndex is also the
	 * next slot to reuse.
	 */
	private int nextIndex;
	private final BlameStackFeatureBlameStack fStack;
	private final long stallThresholdInMillis;
	/** 
	 * Stack index of the front end boundary, or -1 if none has been set
	 */ 
	private int frontEndIndex = -1;
	/**
	 * Set once the front end, or an entry under it, has counted a stall; cleared when the
	 * front-end entry pops, so propagation happens at most once per occupation.
	 */
	private boolean haveForcedStallInFrontEnd;
	/** 
	 * Stack index of the back end boundary, or -1 if none has been set
	 */ 
	private int backEndIndex = -1;
	/**
	 * Index into the sweeper's sets, fixed for the feature's lifetime so register and deregister
	 * hit the same set.
	 */
	private int sweeperSlotValue;
	private boolean haveForcedStallInBackEnd = false;
	
	public StallFeature(long stallThreshold, BlameStackFeatureBlameStack stallStack) {
		this.stallThresholdInMillis = stallThreshold;
		this.fStack = stallStack;
		
		// Entries are preallocated and reused across pushes, so a push normally allocates nothing.
		stackEntries = new StallFeatureStackEntry[10];

		for (int i = 0; i < stackEntries.length; i++) {
			stackEntries[i] = new StallFeatureStackEntry(fStack, stallThresholdInMillis);
		}
		nextIndex = 0;
		
		sweeperSlotValue = StallSweeper.getNewSlotValue();
	}
	
	/**
	 * Returns the slot at nextIndex, re-initialized for the entry, without advancing nextIndex; a
	 * full array doubles, e.g. 10 to 20, with new entries created in slots 10..19.
	 */
	private StallFeatureStackEntry newStackEntryResizingIfNecessary(BlameStackFeatureStackEntry entry) {
		if (nextIndex == stackEntries.length) {
			StallFeatureStackEntry[] newStackEntries = new StallFeatureStackEntry[stackEntries.length * 2];
			System.arraycopy(stackEntries, 0, newStackEntries, 0, stackEntries.length);
			for (int i = nextIndex; i < newStackEntries.length; i++) {
				newStackEntries[i] = new StallFeatureStackEntry(fStack, stallThresholdInMillis);
			}
			stackEntries = newStackEntries;
		}
		StallFeatureStackEntry newStackEntry = stackEntries[nextIndex];
		newStackEntry.init(entry);
		return newStackEntry;
	}

	/**
	 * Looks up the named aggregating counter from the agent's accumulator factory; if the agent is
	 * unavailable, it reports the error and returns null.
	 */
	public static IIntegerFluctuatingCounterDataAccumulator getAccumulator(String name) {		
		try {
			IIntegerFluctuatingCounterDataAccumulator accumulator = 			
				AgentShim.getAgent().IAgent_getDataAccumulatorFactory().safeGetIntegerAggregatingFluctuatingCounterDataAccumulator(name);
			return accumulator;
		} catch (AgentNotAvailableException e) {
			AgentShim.handleError("please, someone, tell me what this means", e);
			return null;
		}
	}
	
	/**
	 * Same as getAccumulator but uses the factory's backend variant of the counter.
	 */
	public static IIntegerFluctuatingCounterDataAccumulator getDefaultBackendAccumulator(String name) {
        try {
        	IIntegerFluctuatingCounterDataAccumulator accumulator = 
        		AgentShim.getAgent().IAgent_getDataAccumulatorFactory().safeGetBackendIntegerAggregatingFluctuatingCounterDataAccumulator(name);
            return accumulator;
        } catch (AgentNotAvailableException e) {
            AgentShim.handleError("please, someone, tell me what this means", e);
            return null;
        }
    }
	
	public void onBeforePush(BlameStackFeatureStackEntry entry) {
		synchronized(getLock()){
		StallFeatureStackEntry newStackEntry = newStackEntryResizingIfNecessary(entry);
		newStackEntry.push(entry.getComponent());
		nextIndex++;
		}
	}

    private Object getLock()
	{
		return fStack.getLock();
	}

	/**
	 * The boundary checks run before nextIndex is decremented, so they test the entry being
	 * popped; the boundary indexes themselves stay as set.
	 */
	public void onAfterPop(BlameStackFeatureStackEntry poppedEntry,
			BlameStackFeatureStackEntry newTopEntry) {
		synchronized(getLock()){
		stackEntries[nextIndex - 1].pop();
		
		if(stackLocationIsBackEnd()){
			haveForcedStallInBackEnd = false;
		}
		
		if(stackLocationIsFrontEnd()){
			haveForcedStallInFrontEnd = false;
		}
		nextIndex--;
		}
	}
	
	public void checkIfStalled(long now) {
		
		synchronized(getLock()){
			// Returns before the top entry, at nextIndex - 1, is read.
			if(fStack.IBlameStack_isEmpty()){
				return;
			}
	
			StallFeatureStackEntry entry = stackEntries[nextIndex - 1];
			// Returns true on every call once past the threshold, but reports a stall only the
			// first time per occupation.
			boolean componentStalled = entry.checkIfStalled(now);
			
			if(componentStalled){
				// Example: front end at index 1 and top at 3 stalled; entries 0..2 with the
				// propagate flag get an empty-snapshot stall, and the flag stops a repeat on the
				// next sweep.
				if(stackLocationIsFrontEnd()){
					haveForcedStallInFrontEnd = true;
				}else if(stackLocationIsDeeperThanFrontEnd() && !haveForcedStallInFrontEnd){
					
					/* Force a stall with an empty snapshot on every entry
					 * below the top whose stall metric propagates; the top
					 * counted its own stall above.
					 */
					for(int i = 0; i < nextIndex - 1; i++){
						if(stackEntries[i] != null && stackEntries[i].shouldPropagateStallMetric()){ 
							stackEntries[i].forceStallWithoutEvent(BlameStackSnapshot.kEmptyBlameStackSnapshot);
						}
					}
				
					haveForcedStallInFrontEnd = true;
				}
				
				// When the top is deeper than the back end, the back-end entry counts the stall
				// once, with a snapshot taken for its own component.
				if(stackLocationIsBackEnd()){
					haveForcedStallInBackEnd = true; 
				}else if(stackLocationIsDeeperThanBackEnd() && !haveForcedStallInBackEnd){
					StallFeatureStackEntry backendEntry = stackEntries[backEndIndex];
					backendEntry.forceStallWithoutEvent(fStack.IBlameStack_getSnapshot(backendEntry.getComponent()));
					haveForcedStallInBackEnd = true;
				}
				
			}else{
				// Top not stalled: the boundary entries started earlier, so each is checked
				// against its own start time and reports itself at most once.
				if(stackLocationIsDeeperThanBackEnd()){
					if(stackEntries[backEndIndex].checkIfStalled(now)){
						haveForcedStallInBackEnd = true;
					}
				}
				
				if(stackLocationIsDeeperThanFrontEnd()){
					if(stackEntries[frontEndIndex].checkIfStalled(now)){
						haveForcedStallInFrontEnd = true;
					}
				}
			}
		}
	}
	
	/**
	 * These predicates compare the top index with a recorded boundary and are all false while that
	 * boundary is -1.
	 */
	private boolean stackLocationIsFrontEnd() {
		return hasFrontEndBeenSet() && (nextIndex - 1) == frontEndIndex;
	}

	private boolean stackLocationIsDeeperThanBackEnd() {
		return hasBackendBeentSet() && (nextIndex - 1) > backEndIndex;
	}
	
	private boolean stackLocationIsBackEnd() {
		return hasBackendBeentSet() && (nextIndex - 1) == backEndIndex;
	}

	private boolean hasBackendBeentSet() {
		return backEndIndex != -1;
	}
	private boolean stackLocationIsDeeperThanFrontEnd() {
		return hasFrontEndBeenSet() && (nextIndex - 1) > frontEndIndex;
	}

	private boolean hasFrontEndBeenSet() {
		return frontEndIndex != -1;
	}
	
	/**
	 * Resets indexes and flags under the lock; removal from the sweeper happens after the lock is
	 * released.
	 */
	public void tearDown() {
		synchronized(getLock()){
		haveForcedStallInFrontEnd = false;
		haveForcedStallInBackEnd = false;
		nextIndex = 0;
		frontEndIndex = -1;
		backEndIndex = -1;
		}
		StallSweeper.getInstance().deregister(this);
	}

	/**
	 * Marks the current top as the front end and makes its stall metric propagate.
	 */
	public void setFrontBoundary(String component) {
		synchronized(getLock()){
			frontEndIndex = nextIndex - 1;

			if(stackEntries[frontEndIndex] != null)
				stackEntries[frontEndIndex].setPropagateStallMetric(true);
		}
	}

	/**
	 * Marks the current top as the back end and renames that entry, so its stall metric is named
	 * after the given component.
	 */
	public void setEndBoundary(String component) {
		synchronized(getLock()){
			backEndIndex = nextIndex - 1;
			stackEntries[nextIndex - 1].setBackend(component);
		}
	}
	
	private StallFeatureStackEntry[] stackEntries;

	/**
	 * Adds the feature to its sweeper slot set so periodic sweeps check it.
	 */
	public void reset() {
		StallSweeper.getInstance().register(this);
	}

	int getSweeperSlotValue() {
		return sweeperSlotValue;
	}

	/**
	 * Applies to the current top entry only; e.g. flag 3 sets propagation and flag 2 clears it.
	 */
	public void setComponentMetricPropagateFlag(String component, int flag) {
		// bit 0 of the flag asks for the stall metric to propagate
		if((flag & 1) != 0){
			stackEntries[nextIndex - 1].setPropagateStallMetric(true);
		}else{
			stackEntries[nextIndex - 1].setPropagateStallMetric(false);
		}
	}

}
