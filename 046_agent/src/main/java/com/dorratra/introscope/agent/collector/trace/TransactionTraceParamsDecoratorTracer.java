package com.dorratra.introscope.agent.collector.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ISharedMetricHolder;
import com.dorratra.introscope.agent.trace.hc2.ASingleMetricTracerFactory;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

/**
 * this tracer is only responsible for decorating the InvocationData with
 * all objects that are referred to by the keys in the PARAM_KEYS_TRACER_PARAMTER_KEY
 * tracer parameter. Unlike the ParamsDecoratorBlamePointTracer, it does not do
 * any tracing activity, except that the decorated parameters will be written
 * into the transaction event traces.
 */
public class TransactionTraceParamsDecoratorTracer extends ASingleMetricTracerFactory implements IInvocationDataParameterCallback {

	/**
	 * Keys are parsed as in ParamsDecoratorBlamePointTracer. "paramKeys" is a comma-separated
	 * list, and a missing or empty value gives no keys.
	 */
	private static final String[] EMPTY_ARRAY = new String[0];
	final private String[] paramKeys;

	public TransactionTraceParamsDecoratorTracer(IAgent theAgent, AttributeListing someParameters, ProbeIdentification theProbeIdentification, Object theSampleTracedObject) {
		super(theAgent, someParameters, theProbeIdentification, theSampleTracedObject);
		String keys = getParameter(ParamsDecoratorHelper.PARAM_KEYS_TRACER_PARAMTER_KEY);
		if (keys != null && !keys.isEmpty()) {
			paramKeys = keys.split(ParamsDecoratorHelper.PARAM_KEYS_DELIMITER);
		} else {
			paramKeys = EMPTY_ARRAY;
		}
	}

	/**
	 * This only registers the parameter callback. Unlike the blame point tracer, it does not call
	 * the base start logic.
	 */
	public void ITracer_startTrace(int theStartIndex, InvocationData theStackElement) {

		theStackElement.setParameterCallback(this);

	}

	/**
	 * This and the doOn hooks are empty, so the tracer contributes parameters and nothing else.
	 */
	public void ITracer_finishTrace(int theEndIndex, InvocationData theStackElement) {
		//do nothing
	}

	protected void doOnEndTrace(int theEndIndex, IStackElement theStackElement, ASingleMetricTracerFactory.ISingleMetricHolder theMetricHolder) {
		//do nothing

	}

	protected void doOnStartTrace(int theStartIndex, IStackElement theStackElement, ASingleMetricTracerFactory.ISingleMetricHolder theMetricHolder) {
		//do nothing
	}

	/**
	 * No repository is supplied, which matches the empty trace hooks.
	 */
	protected IRepository getRepository(InvocationData theStackElement, ISharedMetricHolder theMatchedMetricHolder) {
		return null;
	}

	/**
	 * Adds an entry with an uppercase first letter for each configured key that has a non-null
	 * value in the element.
	 */
	public void IInvocationDataParameterCallback_addParameters(final InvocationData theStackElement, final Map theParameterMap) {

		ParamsDecoratorHelper.decorateWithParameters(theStackElement, theParameterMap, paramKeys);

	}
}
