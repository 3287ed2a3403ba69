/*
 * Measures how long a thread goes between synchronous JMS receives. When a traced receive returns
 * a non-null result, its wall-clock finish time is stored in a thread-local. When the next traced
 * call starts on the same thread, the time elapsed since that stored finish is sent to the metric
 * repository, and the stored time is then cleared. Start and finish only go ahead when the
 * invocation stack is not empty and the invocation data holds a true
 * "jms.receiver.tracer.should.run" flag.
 */
package com.dorratra.introscope.agent.trace.backend.jms.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.jms.helper.JMSHelper;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.introscope.agent.trace.cas.IUpdater;
import com.dorratra.introscope.agent.trace.cas.UpdaterFactory;
import com.dorratra.introscope.agent.trace.hc2.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.hc2.MethodTimer;
import com.dorratra.util.properties.AttributeListing;

public class JMSSyncReceiverTimerTracer extends MethodTimer implements BackendProtocolsConstants
{
    /**
     * Holds the finish time of the last receive on this thread that returned a message; it is null
     * when no time is waiting to be reported.
     */
    static ThreadLocal<Long> lastReceivedTimeOnThisThread = new ThreadLocal<Long>();
    /**
     * One combining updater shared by all instances, used for every elapsed-time update.
     */
    static final IUpdater kUpdater = UpdaterFactory.getCombiningUpdater();

    public JMSSyncReceiverTimerTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probePointIdentification, Object tracerSpecification)
    {
        super(agent, parameters, probePointIdentification, tracerSpecification);
    }
    
    public void ITracer_startTrace(int traceId, InvocationData data)
    {
        if (!JMSHelper.isStackEmpty(data))
        {
            if (shouldRun(data))
            {
                super.ITracer_startTrace(traceId, data);
            }
        }
    }


    protected void doOnStartTrace(int userAccessibleId, IStackElement element, ASingleMetricTracerFactory.ISingleMetricHolder metricHolder)
    {
        Long lastReceivedTime = null;
        
        try {
            super.doOnStartTrace(userAccessibleId, element, metricHolder);
            // Example: the last receive finished at 1000 and this call starts at 1250, so 250 is
            // reported together with 1000 and the element's hash code.
            lastReceivedTime = lastReceivedTimeOnThisThread.get();
            if (lastReceivedTime != null)
            {
                long elapsed = element.getWallClockStartTime() - lastReceivedTime;
                metricHolder.getRepository().update(kUpdater, elapsed, lastReceivedTime, element.hashCode());
            }
        } finally {
            // Removal happens only when a time was read, and it happens even if the update throws,
            // so each stored time is reported at most once.
            if (lastReceivedTime != null)
            {
                lastReceivedTimeOnThisThread.remove();
            }
        }
    }

    public void ITracer_finishTrace(int traceId, InvocationData invocationData)
    {
        // Finishes only when the stack is not empty and the flag is true, the same checks the start uses.
        if (JMSHelper.isStackEmpty(invocationData) || !shouldRun(invocationData)) {
            return;
        }
        super.ITracer_finishTrace(traceId, invocationData);
    }

    private boolean shouldRun(InvocationData invocationData) {
        // A missing key and Boolean.FALSE both count as false.
        Boolean shouldRun = (Boolean) invocationData.get("jms.receiver.tracer.should.run");
        return (shouldRun != null && shouldRun.booleanValue());
    }

    protected void doOnEndTrace(int userAccessibleID, IStackElement element, ASingleMetricTracerFactory.ISingleMetricHolder metricHolder) 
    {
        // a null return value leaves the last received time unchanged
        if ( ((InvocationData) element).getInvocationReturnValueAsObject() == null ) {
            return;
        }
        
        InvocationData data = (InvocationData) element;
        JMSHelper.getConsumerDestinationInfoFromSession(data.getInvocationObject());
        // Stored only for non-null results; the next start on this thread reads it.
        lastReceivedTimeOnThisThread.set(Long.valueOf(data.getWallClockFinishTime()));
    }
}
