/*
 * Times synchronous JMS receive calls and records how long a thread waited between receives. Start
 * and finish run the timer only when the trace stack is not empty and the invocation carries the
 * run flag. When a receive returns a message, doOnEndTrace stores its finish time in a per-thread
 * slot. The next traced start on that thread reads the slot, records the gap into the metric
 * repository, and clears it.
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

public class JMSSyncReceiverTimerTracer extends MethodTimer implements BackendProtocolsConstants {
    static final IUpdater kUpdater = UpdaterFactory.getCombiningUpdater();
    /**
     * Per-thread wall-clock finish time of the last receive on this thread that returned a
     * message; it is written in doOnEndTrace and read once, then removed, in doOnStartTrace.
     */
    static ThreadLocal<Long> lastReceivedTimeOnThisThread = new ThreadLocal<>();

    /*
     * This method creates the instance of the actual tracer.
     */
    public JMSSyncReceiverTimerTracer(IAgent agent, AttributeListing attributeListing,
            ProbeIdentification probeIdentification, Object sampleTracedObject) {
        super(agent, attributeListing, probeIdentification, sampleTracedObject);
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
        // When the stack is empty or the flag is not TRUE, the timer is never started, so none of
        // the start hooks below run.
        if (!JMSHelper.isStackEmpty(invocationData)) {
            if (shouldRun(invocationData)) {
                super.ITracer_startTrace(tracerIndex, invocationData);
                return;
            }
        }
    }

    @Override
    protected void doOnStartTrace(int tracerIndex, IStackElement iStackElement,
            ASingleMetricTracerFactory.ISingleMetricHolder iSingleMetricHolder) {
        Long lastReceived = null;
        try {
            super.doOnStartTrace(tracerIndex, iStackElement, iSingleMetricHolder);
            lastReceived = lastReceivedTimeOnThisThread.get();
            // Example: the previous receive finished at 1000 and this one starts at 1250, so 250
            // is recorded, with 1000 passed alongside it.
            if (lastReceived != null) {
                // time between the previous receive on this thread and the start of this one
                long timeInWaiting = iStackElement.getWallClockStartTime() - ((long) lastReceived);
                iSingleMetricHolder.getRepository().update(kUpdater, timeInWaiting, lastReceived, iStackElement.hashCode());
            }
        } finally {
            // Removing in finally means each stored time is used at most once, even if the update
            // throws. The slot stays empty until another receive returns a message.
            if (lastReceived != null) {
                lastReceivedTimeOnThisThread.remove();
            }
        }
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
        // Finish checks the same stack and run flag as start, so it ends only a trace it began.
        if (JMSHelper.isStackEmpty(invocationData) || !shouldRun(invocationData)) {
            return;
        }
        super.ITracer_finishTrace(tracerIndex, invocationData);
    }

    /*
     * The tracer only runs when the invocation data holds Boolean.TRUE under the
     * key "jms.receiver.tracer.should.run"; a missing or false value skips it.
     */
    private boolean shouldRun(InvocationData invocationData) {
        Boolean shouldRun = ((Boolean) invocationData.get(JMS_RECEIVER_TRACER_SHOULD_RUN_START));
        if (!(shouldRun == null) && shouldRun) {
            return true;
        }
        return false;
    }

    @Override
    protected void doOnEndTrace(int tracerIndex, IStackElement actualData,
            ASingleMetricTracerFactory.ISingleMetricHolder holder) {
        InvocationData invocationData = (InvocationData) (actualData);
        // A receive that returned null leaves the slot as it is, so the next wait is measured from
        // the last call that actually returned something.
        if (invocationData.getInvocationReturnValueAsObject() == null) {
            return;
        }
        InvocationData invocationDataCopy = ((InvocationData) actualData);
        JMSHelper.getDestinationInfoFromSession(invocationDataCopy.getInvocationObject());

        // The finish time of this receive becomes the reference point for the next traced start on
        // the same thread.
        lastReceivedTimeOnThisThread.set(invocationDataCopy.getWallClockFinishTime());
    }

}
