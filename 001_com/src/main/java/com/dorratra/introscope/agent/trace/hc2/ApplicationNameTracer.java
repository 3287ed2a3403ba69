/*
 * On every start trace, asks the subclass for an application name and stores any non-empty result
 * through ApplicationNameInfo.ApplicationName. Finish trace and both transaction element callbacks
 * do nothing, reentrancy is kNone and the tracer never reports being shut off.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ApplicationNameInfo;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public abstract class ApplicationNameTracer extends ASingleInstanceTracerFactoryHC {

	// Module for messages
	Module module = new Module("ApplicationNameTracer");
	
	
	public ApplicationNameTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}
	
	protected void deriveCustomApplicationName() {
		String appName = setApplicationName();
		// The message string is built only when debug output is enabled, so the concatenation
		// costs nothing otherwise.
		if(getAgent().IAgent_getModuleFeedback().isDebugEnabled()) getAgent().IAgent_getModuleFeedback()
		.debug(module, "Application Name in deriveCustomApplicationName of ApplicationNameTracer is "+ appName);
		// A null or empty name leaves the stored application name unchanged.
		if (null != appName && appName.length()>0) ApplicationNameInfo.ApplicationName.set(appName);
	}

	/**
	 * The returned string is the name the caller stores; null or empty means no name.
	 */
	public abstract String setApplicationName();
	
	/**
	 * Runs on each start trace, so every traced call can replace the stored name.
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		deriveCustomApplicationName();
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		// no op
	}
	
	public void doOnStartTrace(int tracerIndex, IStackElement data, ITransactionElement element) {
	}
	public void doOnEndTrace(int tracerIndex, IStackElement data, ITransactionElement element) {
		
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}
	
	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	@Override
	protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement data) {
		//Do nothing
	}

}
