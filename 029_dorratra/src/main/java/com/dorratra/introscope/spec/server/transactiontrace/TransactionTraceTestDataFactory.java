package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;

/**
 * Builds transaction trace data for trying out the trace screens and dumps without a server: one
 * root component that calls a chain of nested components.
 */
public class TransactionTraceTestDataFactory
{
	private TransactionTraceTestDataFactory()
	{
	}

	/**
	 * @param startTime the start time of the root component
	 * @param depth the number of components, the root included; each calls the next
	 */
	public static TransactionTraceData createTransactionTraceData(long startTime, int depth)
	{
		TransactionComponentData called = null;
		for (int i = Math.max(depth, 1) - 1; i >= 0; i--)
		{
			// each component starts one millisecond after its caller and lasts until the chain ends
			long duration = (Math.max(depth, 1) - i) * 10L;
			TransactionComponentData[] calledComponents =
				(called == null) ? new TransactionComponentData[0] : new TransactionComponentData[] { called };
			called = new TransactionComponentData("Test|Component" + i, startTime + i, duration, calledComponents);
		}
		try
		{
			return new TransactionTraceData(AgentName.getAgentName("TestHost|TestProcess|TestAgent"), called);
		}
		catch (BadlyFormedNameException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
