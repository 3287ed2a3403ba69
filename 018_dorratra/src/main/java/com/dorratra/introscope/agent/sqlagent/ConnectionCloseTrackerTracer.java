/*
 * Acts only when a traced call finishes: the finish hook takes the invocation object and, when it
 * is a Connection, hands it to StatementToConnectionMappingTracer.removeConnection, while the
 * start hook does nothing.
 */
package com.dorratra.introscope.agent.sqlagent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.sql.Connection;

/**Removes the closed connection from the statement-to-connection mapping, if present.
 * **/
public class ConnectionCloseTrackerTracer extends ASingleInstanceTracerFactory
{

	public ConnectionCloseTrackerTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		// No reentrancy level is requested, and the factory never reports itself as shut off.
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff()
	{
		return false;
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		Object o = data.getInvocationObject();
		// A null invocation object is skipped quietly, whereas a non-Connection object raises a
		// wilyAssert before being skipped.
		if (null == o)
		{
			return;
		}

		if (!(o instanceof Connection))
		{
			Assertion.wilyAssert("Expected a Connection");
			return;
		}

		Connection con = (Connection) o;
		StatementToConnectionMappingTracer.removeConnection(con);
	}
}
