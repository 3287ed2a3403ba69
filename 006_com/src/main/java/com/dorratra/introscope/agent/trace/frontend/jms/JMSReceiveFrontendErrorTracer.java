/*
 * Reports errors thrown during a JMS receive, but only for invocations where the frontend tracer
 * stored true under "frontend.jms.JMSReceiveFrontendTracer". Both startTrace and finishTrace check
 * that flag before delegating to the superclass. Each reported error adds one to the inherited
 * per-resource error metric and to an aggregated "Errors Per Interval" counter for the parent
 * path. It also queues an error snapshot, which is wrapped in a parent component when the resource
 * name contains "|". Both the resource and the blame point name come from
 * formatParameterizedResource.
 */
package com.dorratra.introscope.agent.trace.frontend.jms;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.introscope.agent.trace.hc2.MethodThrewErrorReportingTracer;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.util.HashMap;
import java.util.Map;

/**
 * JMSReceiveFrontendErrorTracer
 * 
 * <p>
 * This tracer tracks errors (thrown exception) for the JMS receive
 * frontend (JMSReceiveFrontendTracer).
 * 
 * <p>
 * Errors are only tracked if the frontend tracer marked the
 * "frontend.jms.JMSReceiveFrontendTracer" attribute as true.
 */

public class JMSReceiveFrontendErrorTracer extends MethodThrewErrorReportingTracer implements BackendProtocolsConstants {

	/**
	 * The feedback we forward messages to.
	 */
	protected final IModuleFeedbackChannel feedback;

	public JMSReceiveFrontendErrorTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		feedback = agent.IAgent_getModuleFeedback();
	}

	/**
	 * This overload passes a null Throwable, so the snapshot gets only an "Error Message"
	 * parameter and no "Exception" entry.
	 */
	protected void constructAndSendErrorSnapshot(InvocationData data, String errMsg) {
		constructAndSendErrorSnapshot(data, null, errMsg);
	}

	/**
	 * The aggregated counter is incremented before the superclass records the resource's own error
	 * metric, so each error counts at both levels.
	 */
	protected void createOwnErrorMetric(InvocationData data) {
		String resourceName = formatParameterizedResource(data);
		createAggregatedMetric(resourceName);
		super.createOwnErrorMetric(data);
	}
	
	private void createAggregatedMetric(String resourceName) {
		try {
			// The parent name is everything before the last "|". For example, "JMS|Queue|Orders"
			// increments "JMS|Queue:Errors Per Interval". A name without "|" creates no aggregated
			// metric.
			int index = resourceName.lastIndexOf("|");
			if (index != -1) {
				String aggregatedMetricname = resourceName.substring(0, index);
				getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(
						aggregatedMetricname
								+ ":Errors Per Interval")
						.ILongIntervalCounterDataAccumulator_addSingleIncident();
			}
		} catch (ESEException e) {
			Assertion.wilyFail("Metric type conflict");
		}

	}

	protected void constructAndSendErrorSnapshot(IStackElement topElement, Throwable error, String errMsg) {

		// The cast requires the top stack element to be an InvocationData.
		InvocationData data = (InvocationData) topElement;
		HashMap<String, String> params = new HashMap<String, String>();
		data.IComponentParameterCallback_addParameters(params);
		if(error != null){
			// getMessage() may return null. The parameter map still accepts it as a value.
			params.put("Exception", error.getMessage());
		}
		if (errMsg != null) {
			params.put("Error Message", errMsg);
		}
		String resourceName = formatParameterizedResource(data);
		TransactionComponentData tcdata = TransactionComponentData.createMilliSecTransactionComponentData(
				resourceName, data.getWallClockFinishTime(), 1, params);
		// These entries are added to the component's own parameter map after it is created. The
		// aggregated parent copies them later.
		Map parameters = tcdata.getParameters();
		parameters.put("Trace Type", "ErrorSnapshot");
		parameters.put("Resource Name", resourceName);
		TransactionComponentData rootTcdData = createAggregatedErrorSnapshot(data, tcdata, resourceName);
		// When there is no "|" in the name, the unwrapped component is queued on its own.
		if (rootTcdData == null) 
			rootTcdData = tcdata;
		
		getAgent().IAgent_queueEvent(rootTcdData);
	}

	private TransactionComponentData createAggregatedErrorSnapshot(InvocationData data, TransactionComponentData tcData,
			String destinationResourceName) {
		TransactionComponentData rootTcdData = null;
		// If Resource name is null or empty do
		// not create an aggregate error snapshot
		if (destinationResourceName != null && destinationResourceName.length() > 0
				&& destinationResourceName.lastIndexOf("|") != -1) {
			// For example, "JMS|Queue|Orders" produces a parent component named "JMS|Queue" that
			// holds the destination component as its only child.
			String aggregatedResourceName = destinationResourceName.substring(0, destinationResourceName
					.lastIndexOf("|"));

			rootTcdData = TransactionComponentData.createMilliSecTransactionComponentData(
					aggregatedResourceName, data.getWallClockFinishTime(), 1,
					new TransactionComponentData[] {

							tcData
					});

			Map parameters = rootTcdData.getParameters();
			// The child's parameters are copied first, so the following put replaces the copied
			// "Resource Name" with the parent's name.
			parameters.putAll(tcData.getParameters());
			parameters.put("Resource Name", aggregatedResourceName);
		}
		return rootTcdData;
	}

	/**
	 * Returns the formatted parameterized resource name as the component
	 * name of the last blame point.
	 */
	public String getComponentNameOfLastBlamePoint(InvocationData data) {
		return formatParameterizedResource(data);
	}

	private boolean didFrontendTracerRun(InvocationData data) {
		Boolean frontendRun = (Boolean) data
				.get("frontend.jms.JMSReceiveFrontendTracer");
		// A missing flag and a false flag both give false, so untagged invocations are never
		// reported.
		if (frontendRun != null)
			if (frontendRun.booleanValue()) {
				return true;
			}
		return false;
	}

	/**
	 * Without the frontend flag, finishing does nothing, which matches the skipped start.
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data){
		if (didFrontendTracerRun(data))
			super.ITracer_finishTrace(tracerIndex, data);
	}
	
	public void ITracer_startTrace(int tracerIndex, InvocationData data){
		if (didFrontendTracerRun(data))
			super.ITracer_startTrace(tracerIndex, data);
	}

}
