/*
 * Runs the inherited blame-point tracing only when the first invocation argument is non-null and
 * JMSHelper finds a non-null destination for the invocation. Start and finish apply the same two
 * checks. Separately, the factory reports itself shut off when front-boundary checking is on and
 * the virtual stack already holds a front boundary.
 */
package com.dorratra.introscope.agent.trace.frontend.jms;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.jms.helper.JMSHelper;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.util.properties.AttributeListing;

public class JMSFrontendAggregator extends BlamePointTracer
{

    /**
     * Read once from the checkfrontend parameter, default true; when false,
     * ITracerFactory_isShutoff always returns false.
     */
    private final boolean fCheck;

    public JMSFrontendAggregator( IAgent anAgent, AttributeListing parameters,
                                 ProbeIdentification probeSpecId, Object probeSource )
    {
        super(anAgent, parameters, probeSpecId, probeSource);
        fCheck = calculateBooleanParameter("checkfrontend", true);
    }

    public void ITracer_finishTrace(int i, InvocationData context)
    {
        Object message = (Object)context.getInvocationParameterAsObject(0);
        if(message==null)
            return;
        
        // An exception from the destination lookup is swallowed, so tracing still reaches the
        // superclass; only a null destination skips it.
        try {
        	Object destination = JMSHelper.getDestination(context,getModuleFeedback());
        	if(destination==null)
        		return;
        }
        catch (Exception e) {
        }

        super.ITracer_finishTrace(i, context);
    }

    public void ITracer_startTrace(int i, InvocationData context)
    {
        Object message = (Object)context.getInvocationParameterAsObject(0);
        if(message==null)
            return;
        try {
        	Object destination = JMSHelper.getDestination(context,getModuleFeedback());
        	if(destination==null)
        		return;
        }
        catch (Exception e) {
        }
        
        super.ITracer_startTrace(i, context);
    }

    public boolean ITracerFactory_isShutoff()
    {
        if(fCheck)
            if(VirtualStack.staticHasFrontBoundary())
            {
                return true;
            }

        return false;
    }
}
