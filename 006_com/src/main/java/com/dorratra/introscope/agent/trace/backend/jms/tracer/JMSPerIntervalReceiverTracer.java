/*
 * Counts receive calls per interval and, unless aggregated, builds and reports a one-component
 * transaction trace when the helper's stack check finds the stack empty. Start runs only if the
 * helper resolves destination info from the invoked object, and it stores a flag in the invocation
 * data that finish reads, so finish runs the parent only after a matching start. Queue or topic
 * names come from keys stored in the invocation data and reach trace parameters through the
 * parameter callback.
 */
package com.dorratra.introscope.agent.trace.backend.jms.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.filter.FilterController;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.jms.helper.JMSHelper;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.hc2.PerIntervalCounter;
import com.dorratra.introscope.agent.transactiontrace.ISamplingResult;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

/**
 * A class that handles JMS receiver's per interval metrics.
 */
public class JMSPerIntervalReceiverTracer extends PerIntervalCounter implements BackendProtocolsConstants, IInvocationDataParameterCallback {
	
	/**
	 * Read from the setAggregated parameter, default false; when true, end of trace never builds
	 * the transaction trace.
	 */
	private final boolean fAggregated;
	
	public JMSPerIntervalReceiverTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		
		fAggregated = calculateBooleanParameter("setAggregated", false);
	}
	
	protected String getComponentName( InvocationData data) {
		return formatParameterizedResource( data);
	}
	
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		
		if (JMSHelper.getDestinationInfoFromSession(data.getInvocationObject()) != null) {
				// When the stack check returns true the callback is not registered; the queue or
				// topic name is then added directly while the trace is built at end.
				if (!JMSHelper.isStackEmpty(data)) {
					data.setParameterCallback(this);
				}
				data.put("jms.receiver.tracer.should.run", Boolean.TRUE);
				super.ITracer_startTrace(tracerIndex, data);
			}
	}
	
	/**
	 * Defaults to true when no useblame parameter is set; any set value other than true, ignoring
	 * case, gives false.
	 */
	protected boolean useBlame() {
		String parm = getParameter("useblame");
		
		if (parm != null) {
			return Boolean.parseBoolean(parm);
		  }
		 return true;
	    }
		
	/**
	 * Elements are offered to the parent only when the stack check returns false, the same case in
	 * which the parameter callback was registered.
	 */
	public void offerNewTransactionInstanceElementOnStartTrace(int tracerIndex, IStackElement data, ITransactionElement newElement) {
		if(!JMSHelper.isStackEmpty((InvocationData) data)){
			super.offerNewTransactionInstanceElementOnStartTrace(tracerIndex, data, newElement);
		}
	}
	
	public void offerNewTransactionInstanceElementOnEndTrace(int tracerIndex, IStackElement data, ITransactionElement newElement) {
		if(!JMSHelper.isStackEmpty((InvocationData) data)) {
			super.offerNewTransactionInstanceElementOnEndTrace(tracerIndex, data, newElement);
		}
	}
	
	protected void doOnEndTrace(int tracerIndex, IStackElement data, ASingleMetricTracerFactory.ISingleMetricHolder mh){
		InvocationData invocationData = (InvocationData)data;
		// A null return value skips both the parent's interval counting and the trace.
		if(invocationData.getInvocationReturnValueAsObject() == null) {
			return;
		}
		
		super.doOnEndTrace(tracerIndex, data, mh);
		
		if (!fAggregated) {
			if (JMSHelper.isStackEmpty((InvocationData) data)) {
				createTTAndSendIfPassesFilterCriteria( tracerIndex, (InvocationData) data);
			}
		}	
	}
	
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		// The flag is absent when start returned early, so the parent finish is skipped too.
		Boolean startCalled = (Boolean)data.get("jms.receiver.tracer.should.run");
		if(startCalled != null && startCalled){
			super.ITracer_finishTrace(tracerIndex, data);
		}
	}
	
				
	private void createTTAndSendIfPassesFilterCriteria(int tracerIndex, InvocationData data){
		HashMap params = new HashMap();
		ISamplingResult sample = FilterController.samplingExecute(Long.MAX_VALUE, null, data, getAgent());
		// A null sampling result counts as not sampled, which makes the Trace Type Normal.
		boolean isSampled = sample != null && sample.shouldStartSampling().choice == ISamplingResult.Choice.YES;
		data.IComponentParameterCallback_addParameters( params);
		IInvocationDataParameterCallback_addParameters( data, params);
		String resourceName = formatParameterizedResource( data);		
		TransactionComponentData rootTcdData = TransactionComponentData.createMilliSecTransactionComponentData(resourceName, data.getWallClockFinishTime(), 1L, params);
		if(isSampled){
			rootTcdData.getParameters().put("Trace Type", "Sampled");
		}
		else{
			rootTcdData.getParameters().put("Trace Type", "Normal");
		}
		
		rootTcdData.getParameters().put("Resource Name", resourceName);
		//add CorJMSCrossProcessData if it is present
		String iD = (String) data.get("CorJMSCrossProcessData");
		// An empty value is treated like a missing one and is not copied.
		if(iD != null && iD.length() > 0){
			rootTcdData.getParameters().put("CorJMSCrossProcessData", iD);
		}
		// Sampled traces are always reported; otherwise the legacy filters decide, and they see
		// Trace Type and Resource Name already set.
		if (isSampled ||  FilterController.pessimisticLegacyFiltersExecute(rootTcdData)){
			getAgent().IAgent_getTransactionTraceController().ITransactionTraceListener_reportTransaction(rootTcdData);
		}
	}	
	
	
	private String getDestinationName(InvocationData data) {
		// Falls back to Unknown when nothing is stored under this key.
		String destinationName = (String)data.get("Jms.Destination.Key");
		if (destinationName != null) {
			return destinationName; 
		}
		return "Unknown";
	}
	
	private boolean isTopic(InvocationData data) {
		String destType = (String)data.get("jms.destination.type");
		// Exact, case-sensitive match; a missing type gives false, as in isQueue.
		if (destType != null && destType.equals("Topics")) {
			return true;
		}
		return false;
	}
	
	private boolean isQueue(InvocationData data) {
		String destType = (String)data.get("jms.destination.type");
		if (destType != null && destType.equals("Queues")) {
			return true;
		}
		return false;
	}
	
	@Override
	public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map params) {
		if (isQueue(data)) {
			params.put("Queue Name", getDestinationName( data));
		}
		else if (isTopic(data)) {
			params.put("Topic Name", getDestinationName( data));
		}
	}
}
