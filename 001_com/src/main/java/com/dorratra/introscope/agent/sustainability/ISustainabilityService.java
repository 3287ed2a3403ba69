package com.dorratra.introscope.agent.sustainability;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.util.adt.IAtomicNumberFactory;

/**
 * Measures the agent's own overhead: the time that tracers take in the methods they trace.
 */
public interface ISustainabilityService {

    /**
     * A new trace of one invocation, or null where tracer metrics are off.
     */
    ISustainabilityServiceTrace startSustainabilityTrace();

    /**
     * Records the timings of a finished trace.
     */
    void storeAway(ISustainabilityServiceTrace sustainabilityServiceTrace);

    ProbeInfoOverheadInfo getProbeInfoOverheadInfo(ProbeInformation probeInformation);

    IAtomicNumberFactory getFactory();

    IAgent getAgent();

    boolean isSustainabilityMetricsEnabled();

    long getNanoTime();

    void addSustainabilityReportLogger(ISustainabilityReportLogger logger);

    void removeSustainabilityReportLogger(ISustainabilityReportLogger logger);

    void clearSustainabilityReportLoggerSet();
}
