/*
 * Holds the SQL agent configuration, the shared bucket holder and the feedback channel for a
 * tracer factory whose trace callbacks all do nothing. The constructor runs the base constructor
 * first and then resolves these three from the agent. The configuration comes first because the
 * bucket holder and the feedback channel are both taken from it. The factory declares
 * instance-level reentrancy and never reports itself as shut off.
 */
package com.dorratra.introscope.agent.sqlparamagent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class SimplifiedSingleInstanceTracerFactoryHC extends ASingleInstanceTracerFactoryHC {

	// Protected data
	protected final SQLAgentConfiguration configuration;
	/**
	 * Obtained through BucketHolder.getInstance with this factory's configuration, so factories
	 * built for the same configuration can share whatever that call returns.
	 */
	protected final BucketHolder bucketHolder;
	protected final IModuleFeedbackChannel feedback;

	// Module definition
	protected static final Module kModule = SQLAgentConfiguration.kModule;
	
	public SimplifiedSingleInstanceTracerFactoryHC(IAgent agent, AttributeListing parameters, 
			ProbeIdentification probeID, Object sampleTracedObject) {
		super(agent, parameters, probeID, sampleTracedObject);
		// Initialize our config, etc.
		configuration = SQLAgentConfiguration.getInstance(getAgent());
		// Must follow the configuration assignment, since it reads the configuration field, which
		// would still be null if the order were swapped.
		bucketHolder = BucketHolder.getInstance(configuration);
		feedback = configuration.fFeedback;
	}

	// The trace callbacks below are intentionally no-ops
	public void ITracer_startTrace( int flags, InvocationData invocationData ) { 
   }
	public void ITracer_finishTrace( int flags, InvocationData invocationData ) {} 


	public void doOnStartTrace( int index, IStackElement stackElement, ITransactionElement transactionElement ) {}
	public void doOnEndTrace( int index, IStackElement stackElement, ITransactionElement transactionElement ) {}
	protected void doOnAbortedTransactionEndTrace( int flags, IStackElement stackElement ) {}

	/**
	 * returns ReentrancyLevel.kInstance
	 * @return ReentrancyLevel.kInstance
	 */
	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		// Tells the tracing framework that reentrancy is judged per traced instance.
		return ReentrancyLevel.kInstance;
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		// A constant false, so this factory never reports itself as shut off.
		return false;
	}
 
}
