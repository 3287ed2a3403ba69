/*
 * Measures how many bytes a DatagramChannel method reads into a ByteBuffer and adds them to an
 * integer rate accumulator. allocateTracer hands back the factory itself as the tracer, but only
 * when the invoked object is a DatagramChannel whose single parameter is a ByteBuffer; otherwise
 * it raises an assertion and returns null. startTrace saves the buffer position in the
 * InvocationData under "startPosition", and finishTrace reads it back and adds the difference from
 * the final position. Each step is skipped when the overhead check in SocketAcceptMappingTracer
 * returns true.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

public final class SummaryReceiveMethodResultRateTracer
                            extends ABundledTracerFactory
                            implements ITracer
{
    /**
     * Computed once when the instance is built, starting from the kNone default.
     */
    private final ReentrancyLevel fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
    
    public SummaryReceiveMethodResultRateTracer(
                          IAgent agent, AttributeListing parameters,
                          ProbeIdentification probe, Object sampleTracedObject
                       )
    {
        super(agent, parameters, probe, sampleTracedObject);
    }

    protected final IDataAccumulator createDataAccumulator(String stFormattedName)
    {
        return(getDataAccumulatorFactory().safeGetIntegerRateDataAccumulator(stFormattedName));
    }

    public final ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
        return(fReentrancyLevel);
    }
     
    public final boolean ITracerFactory_isShutoff()
    {
        // The factory reports that it is never shut off; shut-off is checked on the accumulator in
        // finishTrace.
        return(false);
    }

    
    /**
     * The checks here let startTrace and finishTrace cast parameter 0 to ByteBuffer without
     * further checks.
     */
    public final ITracer ITracerFactory_allocateTracer(int overheadMgrIndex, InvocationData data) 
    {
        ITracer result = null;
        if (SocketAcceptMappingTracer.checkWithOverheadMgr())
        {
            return(null);
        }
        Object objectInvoked = data.getInvocationObject();
        if (objectInvoked instanceof DatagramChannel)
        {
            if (      (data.getInvocationParameterCount() == 1)
                  &&  (data.getInvocationParameterAsObject(0) instanceof ByteBuffer))
                { 
                    // Because the tracer is the shared factory, it holds no per-call state;
                    // per-call values are kept in the InvocationData.
                    result = this;
                }
                else
                {
                    Assertion.wilyAssert("Instrumentation error: method parameter not a ByteBuffer");
                }
        }
        else
        {
            Assertion.wilyAssert("Instrumentation error: instrumented object is not a DatagramChannel");
        }
        return(result);
    }

    
    public final void ITracer_startTrace(int iOverheadMgrIndex, InvocationData data)
    { 

        if (SocketAcceptMappingTracer.checkWithOverheadMgr())
        {
            return;
        }
        
        ByteBuffer bb = (ByteBuffer) data.getInvocationParameterAsObject(0);        
        int startPosition = bb.position();
        // The int is boxed to Integer, and finishTrace unboxes it under the same key.
        data.put("startPosition", startPosition);
    }
    
    public final void ITracer_finishTrace(int iOverheadMgrIndex, InvocationData data )
    {
        if (SocketAcceptMappingTracer.checkWithOverheadMgr())
        {
            return;
        }
        
        if (data.isSocketClamped())
        {
            // we were restricted from adding this trace because of socket
            // clamping; do not attempt to trace
            return;
        }
        
        // Gets the rate accumulator under the formatted metric name on every finish.
        IIntegerRateDataAccumulator rateCounter = (IIntegerRateDataAccumulator) createDataAccumulator(getFormattedName());
        
        // return if being shut off
        if (rateCounter.IDataAccumulator_isShutOff())
        {
            return;
        }       
        
        boolean exception = data.hasInvocationThrownException();
        
        // A call that threw adds nothing, even if the buffer moved.
        if (exception)
        {
            return;
        }
 
        int startPosition = (Integer) data.get("startPosition");
        // check buffer position 
        ByteBuffer bb = (ByteBuffer) data.getInvocationParameterAsObject(0);      
        
        // For example, a position of 100 at start and 612 at finish gives 512 bytes.
        int bytesRead = bb.position() - startPosition;
        // A difference of zero or less, such as a receive that read nothing, adds no incident.
        if (bytesRead > 0)
        {
            rateCounter.IIntegerRateDataAccumulator_addBatchIncidents(bytesRead);
        }
          
    }       
    
    /**
     * Nothing to release, since the tracer handed out is this factory.
     */
    public final void ITracerFactory_releaseTracer(int overheadMgrIndex, ITracer tracer) 
    { 
    }    
}
