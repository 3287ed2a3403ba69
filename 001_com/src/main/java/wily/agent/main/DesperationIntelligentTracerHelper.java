/*
 * Supplies a fallback tracer source: every tracer lookup returns one shared DesperationTracer,
 * whatever the probe id or other arguments. No lookup state is kept, so calls can come in any
 * order from any thread, and callers always get a non-null tracer. The tracer itself only prints
 * the message of Exceptions reported to it.
 */
package wily.agent.main;

import com.dorratra.introscope.agent.trace.IMethodTracer;
import com.dorratra.introscope.agent.trace.IParameterizedMethodTracer;

public class DesperationIntelligentTracerHelper implements IIntelligentInstrumentationTracerHelper {

  static final String[] kEmptyString = new String[0];
  /**
   * One instance is shared by every lookup below, so all probes report through the same object,
   * which holds no per-call state.
   */
  public static final DesperationTracer kDesperationTracer = new DesperationTracer();
  
  /**
   * All arguments are ignored here, including injectedTracer; the caller gets the shared tracer,
   * not the one it passed in.
   */
  public IMethodTracer getIntelligentInstrumentationTracer(int probeUniqueId, String traceMethodClass, String traceMethodName, String traceMethodSignature, Object parentTracer, String agentShimName, boolean isInstrumented,
        IParameterizedMethodTracer injectedTracer) {
   
    return kDesperationTracer;
  }

  
  public IMethodTracer getIntelligentInstrumentationTracer(int probeId, String traceMethodClass, String traceMethodName, String traceMethodSignature, Object parentTracer, String agentShimName) {
    return kDesperationTracer;
  }

  
  public IMethodTracer getIntelligentInstrumentationTracerForIntelligentShim(int probeId, String traceMethodClass, String traceMethodName, String traceMethodSignature) {
    return kDesperationTracer;
  }

  
  /**
   * A new zero-length array is built on each call, so callers see no init info and can iterate
   * without a null check.
   */
  public String[] getIntelligentInstrumentationInfoForSequentialHashCode(int probeId) {
    return new String[0];
  }
  
  
  public IMethodTracer getIntelligentInstrumentationTracerForIntelligentShim(int probeId)
  {
    return kDesperationTracer;
  }
  

  public IMethodTracer getIntelligentInstrumentationTracer() {
    return kDesperationTracer;
  }

}
