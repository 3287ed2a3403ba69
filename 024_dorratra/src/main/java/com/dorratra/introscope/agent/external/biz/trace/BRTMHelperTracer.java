/*
 * When the thread-local administrator holds a value under the key "CorBrowsGUID", the tracer
 * copies that value onto the current blame stack as a root parameter at trace start. Finishing a
 * trace does nothing, and no data accumulator is built for the metric name. The constructor
 * captures the agent so that the start callback can reach its component tracer.
 */
package com.dorratra.introscope.agent.external.biz.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.BTThreadLocalAdministrator;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class BRTMHelperTracer extends ASingleMetricTracerFactory {

    private static final Module brtmModule = new Module("BrowserAgent");
    private IAgent thisAgent = null;
    private IModuleFeedbackChannel feedback;

    public BRTMHelperTracer(final IAgent agent, final AttributeListing parameters,
            final ProbeIdentification probe, final Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        // Kept so that ITracer_startTrace can obtain the component tracer.
        thisAgent = agent;
        feedback = thisAgent.IAgent_getModuleFeedback();
    }

    // {{ ITracer implementation
    @Override
    public void ITracer_startTrace(final int tracerIndex, final InvocationData invocationData) {

    	// With no value stored under this key, the stack is left unchanged.
    	if (BTThreadLocalAdministrator.getInstance().get("CorBrowsGUID") != null)
    	{
    		 final ComponentTracer compTracer = thisAgent.IAgent_getComponentTracer();
    		 IBlameStack myStack = invocationData.getStack(compTracer, false);
    		 // The key is looked up again here, and the stored object is recorded in its toString
    		 // form.
    		 compTracer.addRootParameter(myStack, "CorBrowsGUID", BTThreadLocalAdministrator.getInstance().get("CorBrowsGUID").toString());
    	}
    }

    @Override
	public void ITracer_finishTrace(final int tracerIndex, final InvocationData invocationData) {
    	//nothing required
    }
    // ITracer implementation }}

	@Override
	protected IDataAccumulator createDataAccumulator(String formattedMetricName) {
		// No accumulator is supplied for any formatted metric name.
		return null;
	}

}
