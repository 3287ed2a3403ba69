package wily.agent.main;

import com.dorratra.introscope.agent.trace.IMethodTracer;
import com.dorratra.introscope.agent.trace.IParameterizedMethodTracer;

/**
 * Source of tracers for instrumented probes. The shim holds one implementation and can replace it
 * at runtime through setHelper. When the shim calls in, a thrown Throwable other than ThreadDeath
 * is replaced by the fallback tracer. A null from the four-argument shim lookup is also replaced,
 * but a null from the one-argument lookup reaches the probe unchanged.
 */
public interface IIntelligentInstrumentationTracerHelper {

  /**
   * Returns a tracer instance to log the event.
   * 
   * @param uniqueProbeId unique per probe inserted by the bytecode enhancer.
   * @param baseTracerClassName name of the native tracer class.
   * @param baseTracerMethodName name of the native tracer method.
   * @param baseTracerMethodSignature signature of the native tracer method.
   * @param baseTracerObject the base method tracer that was instrumented.
   * @param tracerShimNames tracer shim names provided by the agent shim points.
   * @return an instance of the intelligent tracer.
   */
  public abstract IMethodTracer getIntelligentInstrumentationTracer(
    int uniqueProbeId, 
    String baseTracerClassName,
    String baseTracerMethodName,
    String baseTracerMethodSignature,
    Object baseTracerObject,
    String tracerShimNames, boolean enableTraceProfiles, IParameterizedMethodTracer injectedTracer);

  /**
   * Returns a MethodTracer instance for intelligent agent only probes.
   * 
   * @param uniqueProbeId unique per probe inserted by the bytecode enhancer.
   * @param baseTracerClassName name of the native tracer class.
   * @param baseTracerMethodName name of the native tracer method.
   * @param baseTracerMethodSignature signature of the native tracer method.
   * @return an instance of the intelligent tracer.
   */
  public abstract IMethodTracer getIntelligentInstrumentationTracerForIntelligentShim
                                  (int uniqueProbeId, 
                                   String baseTracerClassName,
                                   String baseTracerMethodName,
                                   String baseTracerMethodSignature);

	/**
	 * Returns a tracer instance to log the event.
	 * 
	 * @param uniqueProbeId unique per probe inserted by the bytecode
	 *            enhancer.
	 * @return an instance of the intelligent tracer.
	 */
	public abstract IMethodTracer getIntelligentInstrumentationTracerForIntelligentShim(int uniqueProbeId);

  /**
   * Returns the initialization info for the given hashcode.
   */
  public abstract String [] getIntelligentInstrumentationInfoForSequentialHashCode(int uniqueProbeCount);
  
  
  
  /**
   * Takes no probe id, so the tracer returned cannot depend on which probe asked.
   */
  public IMethodTracer getIntelligentInstrumentationTracer();  

}
