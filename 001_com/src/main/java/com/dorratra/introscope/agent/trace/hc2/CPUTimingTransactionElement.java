/*
 * Extends the base transaction element with five extra repositories: CPU user, system, wait and
 * block time, plus allocated memory bytes. They are passed in at construction alongside the base
 * element's timer, per-interval, concurrency, error and stall repositories. The constructor hands
 * the shared arguments to the superclass unchanged, stores the extra repositories in final fields,
 * and the getters return them as given.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;

import java.util.Map;

/**
 * The extra repositories are fixed for the element's lifetime; a null argument stays null and is
 * what the matching getter returns.
 */
public class CPUTimingTransactionElement extends WilyTransactionElement {
    //time related Metric Data Structures
    final IRepository fCPUUserTimerDataStructure;
    final IRepository fCPUSystemTimerDataStructure;
    final IRepository fCPUWaitTimerDataStructure;
    final IRepository fCPUBlockTimerDataStructure;
    
    final IRepository fAllocatedMemoryByteDataStructure;

	public CPUTimingTransactionElement(Object key, String componentName,
			int blameStatus, boolean isStartTrace,
			ITransactionElement parent,
			IBlameTransactionElement previous, 
			IBlameTransactionElement start,
			Map agentMetrics,
			IRepository fTimerDataStructure,
			IRepository fPerIntervalDataStructure,
			IRepository fConcurrentInvocationDataStructure, 
			IRepository fErrorsDataStructure,
			IRepository fStallsDataStructure,
			ProbeInformation info,
			boolean isSubscribedForDownstreamErrors, 
			boolean isSubscribedForDownstreamStalls, long filterEnablerBit,
			IRepository fCPUUserTimerDataStructure,
			IRepository fCPUSystemTimerDataStructure,
			IRepository fCPUWaitTimerDataStructure,
			IRepository fCPUBlockTimerDataStructure,
			IRepository fAllocatedMemoryByteDataStructure) {
		super(key, componentName, blameStatus, isStartTrace, parent, previous,
				start, agentMetrics, fTimerDataStructure, fPerIntervalDataStructure,
				fConcurrentInvocationDataStructure, fErrorsDataStructure, fStallsDataStructure,
				info, isSubscribedForDownstreamErrors,
				isSubscribedForDownstreamStalls, filterEnablerBit);

		// The superclass receives none of the five extra repositories; they are kept only in this
		// subclass.
		this.fCPUUserTimerDataStructure = fCPUUserTimerDataStructure;
		this.fCPUSystemTimerDataStructure = fCPUSystemTimerDataStructure;
		this.fCPUWaitTimerDataStructure = fCPUWaitTimerDataStructure;
		this.fCPUBlockTimerDataStructure = fCPUBlockTimerDataStructure;

		this.fAllocatedMemoryByteDataStructure = fAllocatedMemoryByteDataStructure;
	}

	public IRepository getCPUUserTimerRepository() {
		return fCPUUserTimerDataStructure;
	}

	public IRepository getCPUSystemTimerRepository() {
		return fCPUSystemTimerDataStructure;
	}

	public IRepository getCPUWaitTimerRepository() {
		return fCPUWaitTimerDataStructure;
	}
	
	public IRepository getAllocatedMemoryByteRepository() {
		return fAllocatedMemoryByteDataStructure;
	}


	public IRepository getCPUBlockTimerRepository() {
		return fCPUBlockTimerDataStructure;
	}

}
