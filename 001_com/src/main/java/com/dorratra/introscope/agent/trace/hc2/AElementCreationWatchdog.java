package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Watches the size of the transaction structure: once the nodes counted at the last memory model
 * run plus those added since reach the absolute creation attention level, new elements are
 * vetoed until a later count is below it again. It also makes sure only one aging walk runs at a
 * time.
 */
public class AElementCreationWatchdog
{
	/**
	 * The node count at which new elements are vetoed; set by the creation attention level
	 * property.
	 */
	public static volatile int kAbsoluteCreationAttentionLevel = WilyTransactionStructure.kDefaultCreationAttentionLevel;

	/**
	 * The object that runs the current aging walk, or null.
	 */
	final AtomicReference fStartedAging = new AtomicReference(null);

	private final IAgent fAgent;
	private final AtomicInteger fAddedSinceCount = new AtomicInteger(0);
	private volatile int fTotalNumberOfNodes;
	private volatile boolean fVetoLogged;

	/**
	 * A watchdog with no agent, used before the structure has one: it checks the same way and logs
	 * nothing.
	 */
	public AElementCreationWatchdog()
	{
		this(null, null);
	}

	public AElementCreationWatchdog(IAgent agent, WilyTransactionStructure structure)
	{
		fAgent = agent;
	}

	/**
	 * Counts the element to be added.
	 *
	 * @return true when it may be added, false when the structure is at its limit.
	 */
	public boolean checkAddedElement()
	{
		int added = fAddedSinceCount.incrementAndGet();
		if (fTotalNumberOfNodes + added <= kAbsoluteCreationAttentionLevel)
		{
			return true;
		}
		fAddedSinceCount.decrementAndGet();
		if (!fVetoLogged)
		{
			fVetoLogged = true;
			IModuleFeedbackChannel feedback = getFeedback();
			if (feedback != null)
			{
				feedback.info(WilyTransactionStructure.kWilyHarvestingModule,
						"The transaction structure reached " + kAbsoluteCreationAttentionLevel + " elements: no new elements are added until aging removes some");
			}
		}
		return false;
	}

	/**
	 * Takes the count of a memory model run; elements added from now on are counted on top of it.
	 */
	public void setTotalNumberOfNodesAsOfNow(int elements)
	{
		fTotalNumberOfNodes = elements;
		fAddedSinceCount.set(0);
	}

	/**
	 * Once a count is below the level again, a later veto is logged again.
	 */
	public void checkTransactionStructure(int elements)
	{
		if (elements < kAbsoluteCreationAttentionLevel)
		{
			if (fVetoLogged)
			{
				IModuleFeedbackChannel feedback = getFeedback();
				if (feedback != null)
				{
					feedback.info(WilyTransactionStructure.kWilyHarvestingModule,
							"The transaction structure holds " + elements + " elements: new elements are added again");
				}
			}
			fVetoLogged = false;
		}
	}

	/**
	 * @return true when the caller may run the aging walk, false when another one runs.
	 */
	public boolean setIsExecutingAging(Object executor)
	{
		return fStartedAging.compareAndSet(null, executor);
	}

	/**
	 * Ends the caller's aging walk; a caller that did not start one changes nothing.
	 */
	public void unsetIsExecutingAging(Object executor)
	{
		fStartedAging.compareAndSet(executor, null);
	}

	private IModuleFeedbackChannel getFeedback()
	{
		return fAgent == null ? null : fAgent.IAgent_getModuleFeedback();
	}
}
