package com.dorratra.introscope.agent.trace.nodejs.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.BackendTracer;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.properties.AttributeListing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Blame point tracer for fragments; it can attach itself under the frontend that requested the
 * fragment and emits called metrics under that frontend.
 */
public class NodejsFragmentTracer extends BlamePointTracer implements IInvocationDataParameterCallback {
	/**
	 * Key into InvocationData; NodejsFragmentErrorTracer reads the same literal, so both must
	 * change together.
	 */
	public static final String FRAGMENT_ENTRY_POINT = "fragmentEntryPoint";

	private boolean addCalledBackendToFrontend;

	public NodejsFragmentTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probeIdentification, Object o) {
		super(agent, parameters, probeIdentification, o);
		// parseBoolean gives false for a missing value or anything but "true" in any case.
		this.addCalledBackendToFrontend = Boolean.parseBoolean(parameters.get("addCalledBackendToFrontend"));
	}

	@Override
	public void ITracer_startTrace(int tracerIndex,InvocationData invocationData) {
		super.ITracer_startTrace(tracerIndex, invocationData);
		if (!invocationData.isParameterCallbackInitialized()) {
			invocationData.setParameterCallback(this);
		}
	}

	@Override
	protected int getBlameStatus() {
		return 3;
	}

	public void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, Map parameters) {
		String frontendTxnTraceId = (String) invocationData.get("frontendTraceId");
		if (frontendTxnTraceId != null) {
			parameters.put("FrontendTxnTraceId" ,frontendTxnTraceId);
			// Both parameters carry the same frontend trace id; neither is set when it is absent.
			parameters.put("CallerTxnTraceId" ,frontendTxnTraceId);
		}
	}

	/**
	 * Creates a subTxn of FragmentName and adds to parent
	 * Parent would be the blame point running on frontend (e.g browser, mobile app) having same fragmentEntryPoint
	 * Creates MetricGroupHierarchy for metrics created in subTxn
	 * @param key
	 * @param tracerIndex
	 * @param elementData
	 * @param parent      Parent of current subTxn, might be updated to frontendBlamePoint in case frontend exists for fragmentUrl
	 * @return Current Subtransaction for NodeJSFragmentTracer
	 */
	@Override
	public ITransactionElement getElementOnStartTrace(Object key, int tracerIndex,
													  IStackElement elementData, ITransactionElement parent) {
		InvocationData data = (InvocationData) elementData;
		String fragmentEntryPoint = (String) data.get(FRAGMENT_ENTRY_POINT);

		// Without an entry point this behaves as a plain blame point.
		if(fragmentEntryPoint == null) {
			return super.getElementOnStartTrace(key, tracerIndex, elementData, parent);
		}

		// if parent entry point represents the same URL of fragment, parent is the frontend of this fragment
		IBlameTransactionElement previous = FragmentHelper.getParentBlamePoint(parent, fragmentEntryPoint, getComponentName(data));

		WilyTransactionElement result = null;
		// When enabled, the frontend becomes the parent; if no frontend was found, the given
		// parent is kept.
		if(addCalledBackendToFrontend && previous != null) {
			//In this case, FragmentTracer element will be child of Frontend Blame Point
			result =  (WilyTransactionElement)super.getElementOnStartTrace(key,tracerIndex,data,previous);
		} else {
			// In this case, FragmentTracer element will be child of wherever the Parameter parent points to
			result =  (WilyTransactionElement)super.getElementOnStartTrace(key,tracerIndex,data,parent);
		}

		// Create Outgoing Metrics
		if (previous != null) {
			// Called metrics exist only when a frontend was found; they live on this element but
			// are named under the frontend's called prefix.
			createCalledMetrics(tracerIndex, data, result, previous);
		}

		return result;
	}

	@Override
	protected boolean hasContextualMetrics() {
		return true;
	}

	/**
	 * Add Outgoing fragment timer metrices on Frontend's blamePoint
	 * @param tracerIndex
	 * @param data
	 * @param result
	 * @param previous
	 */
	private void createCalledMetrics(int tracerIndex, InvocationData data, WilyTransactionElement result, IBlameTransactionElement previous) {
		String calledPrefix = BackendTracer.getCalledPrefix(previous);
		createCalledMetrics(tracerIndex, data, result, calledPrefix);
	}

	/**
	 * Add Outgoing fragment timer metrices for given calledPrefix (prefix of Frontend blamePoint)
	 * @param tracerIndex
	 * @param data
	 * @param result
	 * @param calledPrefix
	 */
	private void createCalledMetrics(int tracerIndex, InvocationData data, WilyTransactionElement result, String calledPrefix) {
		String metricName = data.getComponentNameAt(tracerIndex);
		// The metric name is the component name at this tracer index with any bridge routing
		// prefix removed.
		metricName = IsengardServerConnectionManager.cleanBridgeRoutingPrefix(metricName);

		//Track newly created metrics to create a MetricGroupHierarchy
		List<AgentMetric> metricsForGrouping = new ArrayList<AgentMetric>();
		AgentMetric timerMetric[] = createTimerMetric(calledPrefix + getTimerMetricName(metricName));
		result.addMetric(timerMetric, result.getTimerRepository());
		// Only the first metric of each created array joins the group.
		metricsForGrouping.add(timerMetric[0]);
		AgentMetric perIntervalMetric[] = createPerIntervalMetric(calledPrefix + getPerIntervalMetricName(metricName));
		result.addMetric(perIntervalMetric, result.getPerIntervalRepository());
		metricsForGrouping.add(perIntervalMetric[0]);

		// Stalls and errors metrics are created only when standard blame metrics are forced.
		if(shouldForceStandardBlameMetrics()) {
			AgentMetric stallMetrics[] = createStallsMetric(calledPrefix + getStallsMetricName(metricName));
			result.addMetric(stallMetrics, result.getStallsRepository());
			metricsForGrouping.add(stallMetrics[0]);

			AgentMetric errorMetric[] = createErrorsMetric(calledPrefix + getErrorsMetricName(metricName));
			result.addMetric(errorMetric, result.getErrorsRepository());
			metricsForGrouping.add(errorMetric[0]);
		}

		// All metrics created above are registered as one group under the frontend's called
		// prefix.
		getAgent().IAgent_getMetricRecordingAdministrator().addMetricGroup(calledPrefix, metricsForGrouping);
	}
}
