/*
 * A blame point tracer for Express routes that, when a trace starts, registers itself as the
 * invocation's parameter callback unless another callback is already set. When that callback runs,
 * it copies the route and HTTP method of a WrapperNodejsExpressRoute invocation object into the
 * given map under display keys. Other invocation objects add nothing.
 */
package com.dorratra.introscope.agent.trace.nodejs.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.collector.WrapperNodejsExpressRoute;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class NodejsExpressRouteTracer extends BlamePointTracer implements IInvocationDataParameterCallback
{
    public NodejsExpressRouteTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
    }


    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
        // The base tracer starts first, and registration follows only after it.
        super.ITracer_startTrace(tracerIndex, data);

        // don't override a parameter callback already set by another tracer
        if (!(data.isParameterCallbackInitialized()))
        {
            // register the value callback for this instance
            data.setParameterCallback(this);
        }
    }

    public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map map)
    {
        WrapperNodejsExpressRoute obj = null;
        // instanceof is false for null, so a null or differently typed invocation object leaves
        // the map untouched.
        if(data.getInvocationObject() instanceof WrapperNodejsExpressRoute)
        {
            obj = (WrapperNodejsExpressRoute)data.getInvocationObject();
            
            String route = obj.getRoute();
            String http_method = obj.getHttp_Method();
            
            // Null route or method values are put into the map as they are.
            map.put("Express Route", route);
            map.put("HTTP Method", http_method);
        }
    }
}
