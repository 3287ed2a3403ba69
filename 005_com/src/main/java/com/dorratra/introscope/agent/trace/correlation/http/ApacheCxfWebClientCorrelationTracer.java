package com.dorratra.introscope.agent.trace.correlation.http;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.transactiontrace.CorrelationService;
import com.dorratra.introscope.agent.transactiontrace.ICorrelationParameterConsumer;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

/**
 * Adds the correlation headers, retrieves the correlation id and decrements
 * the correlation count
 */
public class ApacheCxfWebClientCorrelationTracer extends
		HttpInsertionCorrelationEnabledChecker {

	// module for logging ops
	private static Module sModule = new Module(
			"ApacheHttpComponentClientCorrelationTracer");

	// whether this tracer can be reentered
	private ReentrancyLevel fReEntryLeveL = calculateReentrancyLevel(ReentrancyLevel.kNone);
	public ApacheCxfWebClientCorrelationTracer (IAgent agent,
			AttributeListing attributeListing,
			ProbeIdentification probeIdentification, Object sample) {
		super(agent, attributeListing, probeIdentification, sample);
	}
	/**
	 * Parameter type names for the reflective lookups: two Object arguments for putSingle, one for
	 * getFirst.
	 */
	private static final String[] stringParams2 = new String[] {
			Object.class.getName(), Object.class.getName() };
	private static final String[] stringParams = new String[] { Object.class.getName() };
	
	
	/**
	 * executed on the entry to the traced method
	 */
	public void ITracer_startTrace(int index, final InvocationData data) {
        // The second invocation parameter (index 1) is treated as the outgoing header map; every
        // header write below goes to this object.
        Object headersObj = data.getInvocationParameterAsObject(1);
        // A final copy is needed so the anonymous consumer below can capture it.
        final Object headers = headersObj;
		// The consumer lets the correlation service write its parameters into the headers; calls
		// go through reflection because the header object is only known as Object.
		CorrelationService.getInstance().putCorrelationId(
				new ICorrelationParameterConsumer() {
					
					@Override
					public void putCorrelationParameter(String paramName,
							String value) {
						try {
							ReflectionUtils.invokeMethodOnObject(headers,
									"putSingle", stringParams2,
									new Object[] { paramName, value }, true,
									getModuleFeedback());
						} catch (Exception ex) {
							getAgent()
									.IAgent_getModuleFeedback()
									.error(
											sModule,
											"ITracer_startTrace unable to execute addHeader : "
													+ ex);
						} 
						
					}

					@Override
					public boolean isCorrelationParamterSet(String paramName) {
						Object corParam;
						try {
							// A null from getFirst counts as not set; a failed call is logged and
							// also reported as not set.
							corParam = ReflectionUtils.invokeMethodOnObject(headers,
									"getFirst", stringParams,
									new Object[] { paramName }, true,
									getModuleFeedback());
							return  corParam!= null;
						} catch (Exception ex) {
							getAgent()
							.IAgent_getModuleFeedback()
							.error(
									sModule,
									"ITracer_startTrace unable to execute addHeader : "
											+ ex);
						}
		
						return false;
						
					}
				});
		// A failure here is logged and the traced call still proceeds without the CorID header.
		try {

			CorrelationId id = new CorrelationId();

			String correlationString =  id.getOutgoingCorrelationIdStrippedForHeader();
			// adds the header
			ReflectionUtils.invokeMethodOnObject(headers, "putSingle",
					stringParams2, new Object[] { "CorID",
					correlationString}, true, getModuleFeedback());
		} catch (Exception ex) {
			getAgent().IAgent_getModuleFeedback().error(
					sModule,
					"ITracer_startTrace unable to execute addHeader : "
							+ ex);
		}
	}

	/**
	 * called on the exit point of the traced method
	 * 
	 */
	public void ITracer_finishTrace(int index, InvocationData data) {
		// decrement the correlation count
		CorrelationId id = new CorrelationId();
		// This runs on every exit, whether or not the headers were added on entry.
		id.decrementCorrelationCount();
	}

	
	/**
	 * implementation of ITracerFactory method lets the SDK know whether this
	 * tracer can be reentered and if so should the reentrancy rules be applied
	 * 
	 * @return ReentrancyLevel the level of reentrancy the SDK should use when
	 *         calling the tracer
	 */
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return fReEntryLeveL;
	}
}
