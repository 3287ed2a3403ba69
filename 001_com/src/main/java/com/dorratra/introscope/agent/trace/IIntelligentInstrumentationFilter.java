package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IEventListener;

/**
 * An event listener that decides, from the transactions it is shown, how far transaction traces
 * and error snapshots are throttled.
 */
public interface IIntelligentInstrumentationFilter extends IEventListener
{
	public int getTransactionTraceThrottleState();

	public int getSingleTransactionTraceComponentsMax();

	public int getTransactionResponseThresholdFactor();

	public int getErrorSnapshotThrottleState();

	public int getSingleErrorSnapshotComponentsMax();
}
