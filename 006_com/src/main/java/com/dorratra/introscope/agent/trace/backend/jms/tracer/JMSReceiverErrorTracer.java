/*
 * Reports receive errors under two names: the formatted resource, and its parent formed by cutting
 * at the last pipe. Creating the error metric also increments an Errors Per Interval counter for
 * the parent name before the inherited metric is created. Error snapshots are built as a child
 * component under a root for the parent name, falling back to the child alone when the resource
 * has no pipe. The resulting component is queued on the agent.
 */
package com.dorratra.introscope.agent.trace.backend.jms.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.MethodThrewErrorReportingTracer;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.util.HashMap;
import java.util.Map;

public class JMSReceiverErrorTracer  extends MethodThrewErrorReportingTracer{
	protected final IModuleFeedbackChannel feedback;

	public JMSReceiverErrorTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);		
		feedback = agent.IAgent_getModuleFeedback();
	}
	
	/**
	 * The two-argument form passes a null error, so no Exception parameter is added.
	 */
	protected void constructAndSendErrorSnapshot(InvocationData data, String errMsg) {
		constructAndSendErrorSnapshot(data, null, errMsg);
	}
	@Override
	protected void createOwnErrorMetric(InvocationData data){
		String resourceName = formatParameterizedResource(data);	
		createAggregatedMetric(resourceName);
		super.createOwnErrorMetric(data);
	}
	
	private void createAggregatedMetric(String resourceName){
		try {
			// Example: for resource A|B|C the counter is A|B:Errors Per Interval; with no pipe, no
			// counter is touched.
			int index = resourceName.lastIndexOf("|");
			if(index != -1){
				String aggregatedMetricname = resourceName.substring(0, index);
				getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator( aggregatedMetricname + ":Errors Per Interval" ).ILongIntervalCounterDataAccumulator_addSingleIncident();
			}
		} catch (ESEException e) {
			// internal error: metric type conflict
			Assertion.wilyFail("Metric type conflict");
		}
	}
	
	protected void constructAndSendErrorSnapshot(IStackElement topElement, Throwable error, String errMsg) {
		InvocationData data = (InvocationData)topElement;
		HashMap<String, String> params = new HashMap<String, String>();
		data.IComponentParameterCallback_addParameters( params);
		if (error != null) {
			// A null exception message is stored as is, since HashMap accepts null values.
			params.put("Exception", error.getMessage());
		}
		if (errMsg != null) {
			params.put("Error Message", errMsg);
		}
		String resourceName = formatParameterizedResource(data);
        TransactionComponentData tcdata = TransactionComponentData.createMilliSecTransactionComponentData(resourceName, data.getWallClockFinishTime(), 1L, params);
        Map parameters = tcdata.getParameters();
        parameters.put("Trace Type", "ErrorSnapshot");
        parameters.put("Resource Name", resourceName);
        TransactionComponentData rootTcdData = createAggregatedErrorSnapshot(data, tcdata, resourceName);
        if(rootTcdData == null){
        	rootTcdData = tcdata;
        }
        getAgent().IAgent_queueEvent(rootTcdData);
    }
	
		
	private TransactionComponentData createAggregatedErrorSnapshot(InvocationData data, TransactionComponentData tcData, String destinationResourceName){
		TransactionComponentData rootTcdData = null;
		// Null or empty names yield null, and the caller then queues the child component itself.
		if(destinationResourceName == null || destinationResourceName.length() <= 0){
			return null;
		}
		int index = destinationResourceName.lastIndexOf("|");
		if (index == -1) {
			return null;
		}
		String aggregatedResourceName = destinationResourceName.substring(0, index);
		// Example: the child for A|B|C sits under a root named A|B; both carry Trace Type
		// ErrorSnapshot, but their Resource Name values differ.
		rootTcdData = TransactionComponentData.createMilliSecTransactionComponentData(aggregatedResourceName, data.getWallClockFinishTime(), 1L, new TransactionComponentData[]{tcData});
		Map parameters = rootTcdData.getParameters();
		// The root copies every child parameter first, so the put below overrides only Resource
		// Name.
		parameters.putAll(tcData.getParameters());
		parameters.put("Resource Name", aggregatedResourceName);
		return rootTcdData;
	}
        	
}
