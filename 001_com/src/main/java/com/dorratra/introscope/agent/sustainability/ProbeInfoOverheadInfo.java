/*
 * Bundles, for one probe, the time counters and optional metric accumulators that track how much
 * of a traced method's time is spent in tracers. Both time counters start at zero from the
 * service's atomic number factory. The three accumulators exist only if sustainability metrics
 * were enabled when the object was built. Otherwise they stay null for the object's whole life,
 * since the fields are final. The current trace object is the one mutable link, set and read
 * through the accessors.
 */
package com.dorratra.introscope.agent.sustainability;

import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.util.adt.IAtomicNumber;
import com.dorratra.util.adt.IAtomicNumberFactory;

/**
 * Tracer overhead accumulators and timings for one probe.
 */
class ProbeInfoOverheadInfo {
  final ProbeInformation info;

  final ILongIntervalCounterDataAccumulator fGlobal;
  final ILongIntervalCounterDataAccumulator fTracers;
  final IIntegerAverageDataAccumulator fPercentage;
  final ISustainabilityService service;

  final IAtomicNumber fGlobalTimeInMethod;
  final IAtomicNumber fTraceTimeInMethod;

  private ISustainabilityServiceTrace trace;

  public void setTrace(ISustainabilityServiceTrace trace) {
    this.trace = trace;
  }

  public ISustainabilityServiceTrace getTrace() {
    return trace;
  }

  public ProbeInformation getProbeInfo() {
    return info;
  }

  public ProbeInfoOverheadInfo(ISustainabilityService service, ProbeInformation info) {
    this.service = service;
    this.info = info;
    IAtomicNumberFactory factory = service.getFactory();
    fGlobalTimeInMethod = factory.getInstance(0);
    fTraceTimeInMethod = factory.getInstance(0);

    if (service.isSustainabilityMetricsEnabled()) {
      // Names follow "Agent Stats|Sustainability|Tracer Overhead|<probe class>|<probe
      // method>:<suffix>". For class Foo and method bar the first name is "Agent
      // Stats|Sustainability|Tracer Overhead|Foo|bar:Global Time".
      String metricName = "Agent Stats|Sustainability|Tracer Overhead|" + info.getProbeIdentification().getProbeClassName() + "|" +
              info.getProbeIdentification().getProbeMethodName() + ":Global Time";

      fGlobal = service.getAgent().IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(metricName);
      metricName = "Agent Stats|Sustainability|Tracer Overhead|" + info.getProbeIdentification().getProbeClassName() + "|" +
              info.getProbeIdentification().getProbeMethodName() + ":Tracers time";
      fTracers = service.getAgent().IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(metricName);
      metricName = "Agent Stats|Sustainability|Tracer Overhead|" + info.getProbeIdentification().getProbeClassName() + "|" +
              info.getProbeIdentification().getProbeMethodName() + ":Percentage";
      // The percentage metric comes from the factory's integer percentage accumulator and is held
      // through its average accumulator interface.
      fPercentage = service.getAgent().IAgent_getDataAccumulatorFactory().safeGetIntegerPercentageDataAccumulator(metricName);

    } else {
      fGlobal = null;
      fTracers = null;
      fPercentage = null;
    }
  }

}
