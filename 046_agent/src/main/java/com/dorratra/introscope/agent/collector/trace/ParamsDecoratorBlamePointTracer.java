/*
 * Traces blame points like its parent, and also registers itself as the parameter callback of each
 * InvocationData it starts. When parameters are gathered for that invocation, the callback copies
 * the values of the configured keys into the parameter map. The keys are read once at construction
 * from the comma-separated "paramKeys" tracer parameter.
 */
package com.dorratra.introscope.agent.collector.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

/**
 * this blame point tracer class is identical to BlamePointTracer, but adds
 * some parameters to the trace in what the PARAM_KEYS_TRACER_PARAMTER_KEY
 * parameter describes.
 */
public class ParamsDecoratorBlamePointTracer extends BlamePointTracer implements IInvocationDataParameterCallback {

	private static final String[] EMPTY_ARRAY = new String[0];
	final private String[] paramKeys;

	public ParamsDecoratorBlamePointTracer(IAgent theAgent, AttributeListing someParameters, ProbeIdentification theProbeIdentification, Object theSampleTracedObject) {
		super(theAgent, someParameters, theProbeIdentification, theSampleTracedObject);
		// For example "user,order" gives {"user","order"}. Split does not trim, so "user, order"
		// yields the key " order". A missing or empty value gives the shared empty array, and the
		// callback then adds nothing.
		String keys = getParameter(ParamsDecoratorHelper.PARAM_KEYS_TRACER_PARAMTER_KEY);
		if (keys != null && !keys.isEmpty()) {
			paramKeys = keys.split(ParamsDecoratorHelper.PARAM_KEYS_DELIMITER);
		} else {
			paramKeys = EMPTY_ARRAY;
		}
	}

	@Override
	public void ITracer_startTrace(int theStartIndex, InvocationData theStackElement) {

		// The callback is attached before the parent tracer starts.
		theStackElement.setParameterCallback(this);
		super.ITracer_startTrace(theStartIndex, theStackElement);


	}

	public void IInvocationDataParameterCallback_addParameters(final InvocationData theStackElement, final Map theParameterMap) {

		// For each key with a non-null value, puts the key with its first letter upper-cased,
		// mapped to the value's String.valueOf. For example "user" becomes "User".
		ParamsDecoratorHelper.decorateWithParameters(theStackElement, theParameterMap, paramKeys);

	}
}
