/*
 * One reusable slot of a stall feature's stack, holding the pushed entry and its component name.
 * Once elapsed time exceeds the threshold, it counts a stall on a "<component>:Stall Count"
 * accumulator once per occupation, recording the snapshot. On pop it undoes one count per recorded
 * snapshot. init clears the slot for reuse.
 */
package com.dorratra.introscope.agent.stalls;

import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStack;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureStackEntry;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class StallFeatureStackEntry {
	private BlameStackFeatureStackEntry fEntry;

	private String fComponentName;
	private boolean fHaveReportedStall = false;
	private boolean fPropagateStallMetric = false;
	private final long fThresholdInMillis;
	static final private String kMetricNameSuffix = ":Stall Count";
	private final BlameStackFeatureBlameStack fStack;
	private IIntegerFluctuatingCounterDataAccumulator fStallAccumulator;
	private IIntegerFluctuatingCounterDataAccumulator fOriginalComponentStallAccumulator;
	/**
	 * One snapshot per counted stall; pop decrements once for each.
	 */
	private ArrayList snapshots = new ArrayList(2);
	/**
	 * Indexes into the stack's default backend data: 0 is the original component name, 1 is the
	 * default backend name.
	 */
	private final int kOriginalComponentNameIndex = 0;
	private final int kDefaultBackendNameIndex = 1;
	
	
	static final private String STALLED_TRANSACTION = "Stalled Transaction";

	public StallFeatureStackEntry(BlameStackFeatureBlameStack stack, BlameStackFeatureStackEntry entry, long threshold)
	{
		this.fStack = stack;
		this.fEntry = entry;
		this.fThresholdInMillis = threshold;
	}

	public StallFeatureStackEntry(BlameStackFeatureBlameStack stack, long thresholdInMillis) {
		this(stack, null, thresholdInMillis);
	}

	/**
	 * Stalled only when now is strictly past start + threshold; e.g. start 1000 and threshold
	 * 30000 are stalled from now 31001. The first detection adds the error parameter and sends an
	 * error snapshot; later ones only return true.
	 */
	public boolean checkIfStalled(long now) {
		boolean haveStalled = now > fEntry.getStartTime() + fThresholdInMillis;
		
		if (haveStalled && !fHaveReportedStall) {
			BlameStackSnapshot snapshot = fStack.IBlameStack_getSnapshot(fComponentName);
			
			forceStallWithoutEvent(snapshot);
			
			fStack.IBlameStack_addExtraParameter("Error Message", STALLED_TRANSACTION);
			HashMap params = new HashMap();
			params.put("Trace Type", "ErrorSnapshot");
			params.put("Error Message", STALLED_TRANSACTION);
			
			fStack.makeAndSendSnapshot(null, params);
								
		}
		
		return haveStalled;
	}

	/**
	 * If the component is the default backend, it counts the stall with the snapshot on the
	 * backend accumulator and without it on the original component's accumulator; otherwise it
	 * uses the component's accumulator. The reported flag then blocks a second report from
	 * checkIfStalled.
	 */
	public void forceStallWithoutEvent(BlameStackSnapshot snapshot) {
		snapshots.add(snapshot);
		
		String[] defaultBackendData = fStack.getDefaultBackendData();

		if (defaultBackendData != null && fComponentName.equals(defaultBackendData[kDefaultBackendNameIndex])) {
			fStallAccumulator =
				StallFeature.getDefaultBackendAccumulator(
					fComponentName + kMetricNameSuffix);
			fStallAccumulator.IIntegerFluctuatingCounterDataAccumulator_increment(snapshot);
			
			String originalComponentName = defaultBackendData[kOriginalComponentNameIndex];
			fOriginalComponentStallAccumulator =
				StallFeature.getAccumulator(originalComponentName + kMetricNameSuffix);
			fOriginalComponentStallAccumulator.IIntegerFluctuatingCounterDataAccumulator_increment();

		} else {
			fStallAccumulator =
				StallFeature.getAccumulator(
					fComponentName + kMetricNameSuffix);
			fStallAccumulator.IIntegerFluctuatingCounterDataAccumulator_increment(snapshot);
		}
				
		fHaveReportedStall = true;
	}

	/**
	 * Accumulators and snapshots are cleared by init, which onBeforePush calls just before this.
	 */
	public void push(String component) {
		fComponentName = component;
		fHaveReportedStall = false;
	}


	/**
	 * For each recorded snapshot, it decrements the stall accumulator and, if one was used, the
	 * original component's accumulator once.
	 */
	public void pop() {
		if (fHaveReportedStall && fStallAccumulator != null) {
			Iterator atSnapshot = snapshots.iterator();
			while(atSnapshot.hasNext()){
				BlameStackSnapshot snapshot = (BlameStackSnapshot)atSnapshot.next();
				fStallAccumulator.IIntegerFluctuatingCounterDataAccumulator_decrement(snapshot);
				if(fOriginalComponentStallAccumulator != null){
					fOriginalComponentStallAccumulator.IIntegerFluctuatingCounterDataAccumulator_decrement();
				}
			}
		}
		fHaveReportedStall = false;
	}

	public String toString() {
		return "Entry for: " + fComponentName;
	}

	/**
	 * Clears all per-occupation state so a reused slot starts with no counted stalls.
	 */
	public void init(BlameStackFeatureStackEntry entry) {
		fEntry = entry;
		fHaveReportedStall = false;
		fPropagateStallMetric = false;
		fStallAccumulator = null;
		fOriginalComponentStallAccumulator = null;
		snapshots.clear(); 
	}


	public void setPropagateStallMetric(boolean b) {
		fPropagateStallMetric = b;
		
	}
	
	public boolean shouldPropagateStallMetric(){
		return fPropagateStallMetric;
	}

	/**
	 * Overrides the pushed component name, so later stall metrics for this slot use the given
	 * name.
	 */
	public void setBackend(String component) {
		fComponentName = component;
		
	}

	public String getComponent() {
		return fComponentName;
	}

}
