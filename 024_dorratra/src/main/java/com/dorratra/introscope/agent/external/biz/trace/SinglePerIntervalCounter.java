/*
 * Counts, for each business transaction and attribute value, how many outermost traced calls
 * finish while the feature is on. A per-thread depth is raised in ITracer_startTrace and lowered
 * in ITracer_finishTrace, so nested traced calls on one thread count once. When the outermost call
 * finishes, it reads the business transaction and the attribute value from the invocation data,
 * builds a metric name, and records 1 in a per-interval counter from the shared accumulator
 * factory. The single-metric hooks do nothing.
 */
package com.dorratra.introscope.agent.external.biz.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.external.biz.util.KExternalBizConstants;
import com.dorratra.introscope.agent.trace.HttpServletTracer.MutableInteger;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ISharedMetricHolder;
import com.dorratra.introscope.agent.trace.hc2.ASingleMetricTracerFactory;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.util.properties.AttributeListing;

public class SinglePerIntervalCounter extends ASingleMetricTracerFactory {
	private  Boolean isFeatureOn = false;
	/**
	 * Static, so each new instance's constructor overwrites it and all instances share the last
	 * factory set.
	 */
	private static DataAccumulatorFactory dataAccumulatorfactory;
	/**
	 * Marker inside the formatted metric name that is replaced by the attribute value.
	 */
	private static final String kValuePlaceHolder = "{value}";
	public SinglePerIntervalCounter(IAgent agent,  AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		dataAccumulatorfactory = agent.IAgent_getDataAccumulatorFactory();
		// Boolean.valueOf is true only for the text "true" in any case, so a missing or other
		// property value leaves the feature off.
		isFeatureOn = agent.IAgent_getComponentTracer().isAgentOldMode() ? false :
			Boolean.valueOf(getAgent().IAgent_getConfigurationManager().getProperty("introscope.agent.external.biz.enabled"));	
	}

	/**
	 * Each thread gets its own MutableInteger on first use, so depths on different threads never
	 * mix.
	 */
	private static ThreadLocal stackDepthLocal = new ThreadLocal() {
		public Object initialValue() {
			return new MutableInteger();
		}
	};

	public boolean ITracerFactory_isShutoff() {
		return !isFeatureOn; //producing the opposite result to say the metric tracer is off and stops logging the metrics
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		MutableInteger stackDepth = (MutableInteger) stackDepthLocal.get();
		// Must be balanced by the decrement in ITracer_finishTrace, or the depth drifts and the
		// outermost finish is never detected.
		stackDepth.inc();

		if (stackDepth.getValue()>1)
			return;

	}

	/**
	 * When the outermost traced call finishes, records one data point in the
	 * business transaction's per-interval counter for the configured attribute value.
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		MutableInteger stackDepth = (MutableInteger) stackDepthLocal.get();
		stackDepth.dec();

		// Nested finishes leave here, so only the finish that brings the depth back down records a
		// data point.
		if (stackDepth.getValue()>0)
			return;
			
			
		IBizTrx businessTransaction = (IBizTrx)data.get("BusinessTrxData");
		final String pkey = getParameter("attributeKey") ;
		String pvalue = null;
		// The attributeKey parameter is a short key such as "d", which propertykeys maps to the
		// invocation-data key "x-apm-bt.Device"; an unknown key leaves pvalue null and nothing is
		// recorded.
		if (pkey != null && KExternalBizConstants.propertykeys.get(pkey) != null) {
			pvalue = (String)data.get(KExternalBizConstants.propertykeys.get(pkey));
		} 
		
		if (businessTransaction != null && pvalue != null && !"".equalsIgnoreCase(pvalue)) {
			// E.g. full name "Shop|Checkout", formatted name "Device {value}" and value "Phone"
			// give "Shop|Checkout:Device Phone".
			String formattedString = new StringBuilder(businessTransaction.getBizFullName())
			.append(":").append(getFormattedName().replace(kValuePlaceHolder, pvalue)).toString();
			ILongIntervalCounterDataAccumulator counter = 
				dataAccumulatorfactory.safeGetBizTrxLongIntervalCounterDataAccumulator(formattedString);
			counter.ILongAggregatingDataAccumulator_recordDataPoint(1);
		}
	}

	/**
	 * No-op; the counter is recorded in ITracer_finishTrace.
	 */
	protected void doOnStartTrace(int tracerIndex, IStackElement data, ASingleMetricTracerFactory.ISingleMetricHolder mh) {

	}

	/**
	 * No-op; the counter is recorded in ITracer_finishTrace.
	 */
	protected void doOnEndTrace(int tracerIndex, IStackElement data, ASingleMetricTracerFactory.ISingleMetricHolder mh) { }

	protected IRepository getRepository(InvocationData data, ISharedMetricHolder holder) {
		return null;
	}

}
