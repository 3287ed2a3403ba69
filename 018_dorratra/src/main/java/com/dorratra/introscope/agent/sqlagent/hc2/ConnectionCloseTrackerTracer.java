/*
 * Hands each Connection whose traced call has finished to
 * StatementToConnectionMappingTracer.removeConnection, which holds the statement-to-connection
 * data that ResultSetCloseTimer reads through getConnection. All of the work happens at finish,
 * after the traced call has returned, and every other trace hook is empty.
 */
package com.dorratra.introscope.agent.sqlagent.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.sql.Connection;

/**
 * Drops the statement-to-connection mapping of a connection once it has been closed.
 */
public class ConnectionCloseTrackerTracer extends ASingleInstanceTracerFactoryHC
{
	public ConnectionCloseTrackerTracer(IAgent agent, AttributeListing configurationParameters, ProbeIdentification probeID, Object taintingContext)
	{
		super(agent, configurationParameters, probeID, taintingContext);
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
	}

	/**
	 * Acting only at finish means the connection is passed on after the traced call has run, not
	 * before.
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		Object invocationObject = data.getInvocationObject();
		// A null invocation object gives no connection to pass on, so the call is ignored.
		if (invocationObject == null)
        {
            return;
        }
		// Any object other than a Connection is reported through the assertion and skipped,
		// because the cast below would otherwise throw ClassCastException.
		if (!(invocationObject instanceof Connection))
        {
            Assertion.wilyAssert("Expected a Connection"); //$NON-NLS-1$
            return;
        }
		StatementToConnectionMappingTracer.removeConnection((Connection) invocationObject);
	}

	public void doOnStartTrace(int tracerIndex, IStackElement invocation, ITransactionElement transactionCursor)
	{
	}

	public void doOnEndTrace(int tracerIndex, IStackElement invocation, ITransactionElement transactionCursor)
	{
	}

	/**
	 * kNone is returned here, so no reentrancy level is requested for this tracer.
	 */
	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff()
	{
		return false; // NEVER shut-off this tracer
	}

	protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement invocation)
	{
	}
}
