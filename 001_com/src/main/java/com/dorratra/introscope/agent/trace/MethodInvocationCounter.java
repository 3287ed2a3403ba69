/*
 * Counts method invocations at three levels of the metric tree at once. On each start it
 * increments a category counter, a category-plus-class counter and a
 * category-plus-class-plus-method counter, each named with the ":Total Method Invocations" suffix.
 * Finish does nothing, so a call is counted even if it throws. The three accumulators are bundled
 * in an InvocationMetricHolder that is reused when canUseCaching allows and built afresh for every
 * call otherwise.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;

/**
 * MethodInvocationCounter.
 */
public class MethodInvocationCounter extends ASingleInstanceTracerFactory {
  /**
   * Built on first use and kept only when canUseCaching is true; otherwise it stays null.
   */
  private InvocationMetricHolder fHolder;

  public MethodInvocationCounter(IAgent agent,
                                 AttributeListing instrumentationTemplate,
                                 ProbeIdentification customizationParameters,
                                 Object sampleTracedObject) {
                                 super(agent,
                                 instrumentationTemplate,
                                 customizationParameters,
                                 sampleTracedObject);
                                 }

  /**
   * Reentrancy is judged by method name, which limits how nested calls to the same method are
   * traced.
   */
  public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
    return ReentrancyLevel.kMethodName;
  }
  
  /**
   * Always false, so the invocation counts are never shut off.
   */
  public boolean ITracerFactory_isShutoff() {
    return false;
  }

  public void ITracer_startTrace(int which, InvocationData data) {
    InvocationMetricHolder holder = getInvocationMetricHolder(data);
    BlameStackSnapshot snapshot = getBlameStackSnapshot(data, holder);
    // The same snapshot goes to all three counters, so each level is credited with the same blame
    // context.
    holder.getCategoryCount().IIntegerFluctuatingCounterDataAccumulator_increment(snapshot);
    holder.getInstanceCount().IIntegerFluctuatingCounterDataAccumulator_increment(snapshot);
    holder.getMethodCount().IIntegerFluctuatingCounterDataAccumulator_increment(snapshot);
  }
  
  /**
   * Protected hook; this base version returns the empty snapshot, so the counts carry no blame
   * context unless a subclass overrides it.
   */
  protected BlameStackSnapshot getBlameStackSnapshot(InvocationData data, InvocationMetricHolder holder)
  {
     return BlameStackSnapshot.kEmptyBlameStackSnapshot;
  }

  public void ITracer_finishTrace(int which, InvocationData data) {
  }

  // Optimize the common case.
  protected final InvocationMetricHolder getInvocationMetricHolder(InvocationData data) {
    // With caching the metric names are formatted once per tracer; without it every invocation
    // re-formats the names and fetches the three accumulators again.
    if (canUseCaching()) {
      if (fHolder == null)
        fHolder = new InvocationMetricHolder(data);
      return fHolder;
    }
    else {
      return new InvocationMetricHolder(data);
    }
  }

  protected final class InvocationMetricHolder {
    private final String fComponent;
    private final IIntegerFluctuatingCounterDataAccumulator fCategoryCount;
    private final IIntegerFluctuatingCounterDataAccumulator fInstanceCount;
    private final IIntegerFluctuatingCounterDataAccumulator fMethodCount;

    public InvocationMetricHolder(InvocationData data) {
      // Example: if formatParameterizedName gives "Cat", the probe class is "Foo" and the method
      // "bar", the metrics are "Cat:Total Method Invocations", "Cat|Foo:Total Method Invocations"
      // and "Cat|Foo|bar:Total Method Invocations".
      String category = formatParameterizedName(data);
      String categoryMetric = category + ":Total Method Invocations";
      fCategoryCount = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(categoryMetric);

      String instance = category + "|" + getProbeIdentification().getProbeClassName();
      String instanceMetric = instance + ":Total Method Invocations";
      fInstanceCount = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(instanceMetric);

      fComponent = instance + "|" + getProbeIdentification().getProbeMethodName();
      String methodMetric = fComponent + ":Total Method Invocations";
      fMethodCount = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(methodMetric);
    }

    /**
     * The category, class and method path without the metric suffix, e.g. "Cat|Foo|bar".
     */
    public final String getComponent() {
      return fComponent;
    }

    public final IIntegerFluctuatingCounterDataAccumulator getCategoryCount() {
      return fCategoryCount;
    }

    public final IIntegerFluctuatingCounterDataAccumulator getInstanceCount() {
      return fInstanceCount;
    }

    public final IIntegerFluctuatingCounterDataAccumulator getMethodCount() {
      return fMethodCount;
    }
  }
}
