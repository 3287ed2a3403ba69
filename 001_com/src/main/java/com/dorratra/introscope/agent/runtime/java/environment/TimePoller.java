/*
 * Records a launch time constant once, when constructed, and on each execution sets the wall-clock
 * counter to the timestamp passed in. Only the wall-clock metric is reported as its metric.
 */
package com.dorratra.introscope.agent.runtime.java.environment;

import com.dorratra.introscope.agent.poll.IMetricRecordingAwareDataPoller;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.ILongMonotonicallyIncreasingCounterDataAccumulator;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.clock.MasterClock;

public final class TimePoller implements IMetricRecordingAwareDataPoller {

    private final long fLaunchTime;
    private final ILongMonotonicallyIncreasingCounterDataAccumulator fWallClockTime;

    public TimePoller(final DataAccumulatorFactory factory) {
        // This is the time the poller was built, when the Environment service started, not when
        // the JVM started.
        fLaunchTime = MasterClock.currentTimeMillis();
        // The constant accumulator is not kept, since it is never updated after this call.
        factory.safeGetTimestampConstantDataAccumulator("Launch Time", fLaunchTime);
        fWallClockTime = factory.safeGetTimestampDataAccumulator("Host:Wall Clock Time");
    }

    @Override
    public AgentMetric[] IMetricRecordingAwareDataPoller_getMetrics() {
        return new AgentMetric[] { fWallClockTime.IDataAccumulator_getMetric(), };
    }

    @Override
    public void IMetricRecordingAwareDataPoller_resetPoller() {
    }

    @Override
    public void ITimestampedRunnable_execute(final long nowInMillis) {
        // Uses the caller's timestamp rather than reading the clock again, so the value matches
        // this execution's time.
        fWallClockTime.ILongCounterDataAccumulator_setValue(nowInMillis);
    }

}
