package com.dorratra.introscope.agent.sustainability;

import com.dorratra.introscope.agent.trace.ProbeInformation;

/**
 * The timings of one traced invocation: when its start tracing began and ended, and when its end
 * tracing began and ended. The time in between is the traced method's own.
 */
public interface ISustainabilityServiceTrace {

    void endStartTrace();

    void setProbeInfo(ProbeInformation probeInformation);

    void startEndTrace();

    /**
     * Takes the last time and hands the trace to the service.
     */
    void endEndTrace();

    ProbeInformation getProbeInfo();

    long getTotalElapsedTime();

    /**
     * The elapsed time minus the time of the traced method itself.
     */
    long getTotalTimeInTracers();
}
