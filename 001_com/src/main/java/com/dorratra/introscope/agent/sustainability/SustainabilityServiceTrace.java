/*
 * Times one traced invocation at four points read from the service's nano clock: creation,
 * endStartTrace, startEndTrace and endEndTrace. The interval between endStartTrace and
 * startEndTrace is the traced method's own time. endEndTrace records the last point and passes the
 * trace to the service's storeAway.
 */
package com.dorratra.introscope.agent.sustainability;

import com.dorratra.introscope.agent.trace.ProbeInformation;

/**
 * Records the start and end timings of one traced invocation for the sustainability service.
 */

public class SustainabilityServiceTrace implements ISustainabilityServiceTrace {
    private ISustainabilityService service;
    private long fStartTraceTime;
    private long fEndStartTraceTime;
    private long fStartEndTraceTime;
    private long fEndEndTraceTime;


    private ProbeInfoOverheadInfo info;


    public SustainabilityServiceTrace(ISustainabilityService sustainabilityService) {
        service = sustainabilityService;
        fStartTraceTime = sustainabilityService.getNanoTime();
    }

    @Override
    public void endStartTrace() {
        fEndStartTraceTime = service.getNanoTime();
    }

    /**
     * setProbeInfo must run before getProbeInfo, which otherwise has no info to read.
     */
    @Override
    public void setProbeInfo(ProbeInformation probeInformation) {
        this.info = service.getProbeInfoOverheadInfo(probeInformation);
    }

    @Override
    public void startEndTrace() {
        fStartEndTraceTime = service.getNanoTime();
    }

    @Override
    public void endEndTrace() {
        fEndEndTraceTime = service.getNanoTime();
        service.storeAway(this);
    }

    @Override
    public ProbeInformation getProbeInfo() {
        return info.getProbeInfo();
    }
    
    @Override
    public long getTotalElapsedTime() {
        return fEndEndTraceTime - fStartTraceTime;
    }
    
    // total time minus the time spent in the traced method itself
    @Override
    public long getTotalTimeInTracers() {
        // Example: times 100, 110, 500 and 515 give a total of 415 and tracer time 415 - 390 = 25.
        return fEndEndTraceTime - fStartTraceTime - (fStartEndTraceTime - fEndStartTraceTime);
    }
}
