/*
 * Drops a statement from StatementToSQLMappingTracer when a traced call on that statement
 * finishes, using the object the call ran on as the statement. Start and the transaction hooks do
 * nothing, so all the work happens in finishTrace.
 */
package com.dorratra.introscope.agent.sqlagent.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.sqlagent.StatementToSQLMappingTracer;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.sql.Statement;

public class StatementCloseCleanupTracer extends ASingleInstanceTracerFactoryHC {
	public StatementCloseCleanupTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		// do nothing
	}
	
	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		Object statement = data.getInvocationObject();
		// A null invocation object is skipped silently. An object that is not a java.sql.Statement
		// raises an assertion and is also skipped, so removeStatement only ever receives a
		// Statement.
		if (statement == null) return;
		if (!(statement instanceof Statement)) {
			Assertion.wilyAssert("Expected a Statement");
			return;
		}
		// The instanceof check above guarantees that this cast succeeds.
		StatementToSQLMappingTracer.removeStatement((Statement)statement);
	}
	
	public void doOnStartTrace(int tracerIndex, IStackElement data,
			ITransactionElement transactionElement) {
		// not implemented
	}

	public void doOnEndTrace(int tracerIndex, IStackElement data,
			ITransactionElement transactionElement) {
		// not implemented
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	protected void doOnAbortedTransactionEndTrace(int tracerIndex,
			IStackElement data) {
		// not implemented
	}
}
