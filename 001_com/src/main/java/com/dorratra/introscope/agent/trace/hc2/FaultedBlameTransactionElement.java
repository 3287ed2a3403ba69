/*
 * Adds fault counting to the transaction element: the fault repository and the downstream fault
 * flag are fixed at construction, and the two constructors differ only in whether a filter enabler
 * bit goes on to the superclass. getFaultSubscriber returns the element itself, so whoever asks
 * for the subscriber gets this flag and this repository. notifyPublished and notifyRemoved each
 * run the superclass step first, then add or drop the element as a referrer of the fault
 * repository in WilyTransactionStructure.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IFaultSubscriber;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;

import java.util.Map;

/**
 * A transaction element that also counts faults, in its own fault repository, and acts as its own
 * fault subscriber.
 */
public class FaultedBlameTransactionElement extends WilyTransactionElement implements IFaultSubscriber
{
	/**
	 * May be null; the publish and remove hooks then leave WilyTransactionStructure alone.
	 */
	private final IRepository fFaultsDataStructure;
	private final boolean isSubscribedForDownstreamFaults;

	public FaultedBlameTransactionElement(Object id, String componentName, int blame, boolean isFrontEnd, ITransactionElement parent, IBlameTransactionElement blamePoint, IBlameTransactionElement exceptionBlamePoint, Map metric, IRepository timerDataStructure, IRepository perIntervalDataStructure, IRepository concurrentInvocationDataStructure, IRepository errorDataStructure, IRepository stallsDataStructure, IRepository faultsDataStructure, ProbeInformation probeInformation, boolean isErrorSubscriber, boolean isStallsSubscriber, boolean isFaultsSubscriber)
	{
		super(id, componentName, blame, isFrontEnd, parent, blamePoint, exceptionBlamePoint, metric, timerDataStructure, perIntervalDataStructure, concurrentInvocationDataStructure, errorDataStructure, stallsDataStructure, probeInformation, isErrorSubscriber, isStallsSubscriber);
		fFaultsDataStructure = faultsDataStructure;
		isSubscribedForDownstreamFaults = isFaultsSubscriber;
	}

	public FaultedBlameTransactionElement(Object id, String componentName, int blame, boolean isFrontEnd, ITransactionElement parent, IBlameTransactionElement blamePoint, IBlameTransactionElement exceptionBlamePoint, Map metric, IRepository timerDataStructure, IRepository perIntervalDataStructure, IRepository concurrentInvocationDataStructure, IRepository errorDataStructure, IRepository stallsDataStructure, IRepository faultsDataStructure, ProbeInformation probeInformation, boolean isErrorSubscriber, boolean isStallsSubscriber, boolean isFaultsSubscriber, long filterEnablerBit)
	{
		// Same as the first constructor, with filterEnablerBit passed on to the superclass.
		super(id, componentName, blame, isFrontEnd, parent, blamePoint, exceptionBlamePoint, metric, timerDataStructure, perIntervalDataStructure, concurrentInvocationDataStructure, errorDataStructure, stallsDataStructure, probeInformation, isErrorSubscriber, isStallsSubscriber, filterEnablerBit);
		fFaultsDataStructure = faultsDataStructure;
		isSubscribedForDownstreamFaults = isFaultsSubscriber;
	}

	public boolean subscribeToDownstreamFaults()
	{
		return isSubscribedForDownstreamFaults;
	}

	public IRepository getLocalFaultRepository()
	{
		return fFaultsDataStructure;
	}

	public IFaultSubscriber getFaultSubscriber()
	{
		// The element is its own subscriber, so subscribeToDownstreamFaults and
		// getLocalFaultRepository are answered by this same object.
		return this;
	}

	/**
	 * Registers the fault repository as the other repositories are: only for elements without a
	 * metric map.
	 */
	public void notifyPublished()
	{
		super.notifyPublished();
		// The condition is read at call time, so an element whose getMetrics is non-null at
		// publish never becomes a referrer.
		if (getMetrics() == null && fFaultsDataStructure != null)
		{
			WilyTransactionStructure.addTransactionElementReferrer(fFaultsDataStructure, this);
		}
	}

	public void notifyRemoved()
	{
		super.notifyRemoved();
		// This is the same test as at publish, so only a referrer added there is dropped here.
		if (getMetrics() == null && fFaultsDataStructure != null)
		{
			WilyTransactionStructure.removeTransactionElementReferrer(fFaultsDataStructure, this);
		}
	}
}
