package wily.agent.main;

import com.dorratra.introscope.agent.trace.IMethodTracer;

public class IntelligentInstrumentationShim {

  /**
   * Singleton instance.
   */
  private static final IntelligentInstrumentationShim kInstance = new IntelligentInstrumentationShim();

  /**
   * Volatile so a helper set on one thread is seen by probe threads without locking. Starts as the
   * fallback helper so probes that fire before setHelper still get a tracer.
   */
  private volatile IIntelligentInstrumentationTracerHelper kHelper = new DesperationIntelligentTracerHelper();

  /**
   * Returns the singleton instance.
   * 
   * @return IntelligentInstrumentationShim instance.
   */
  public static final IntelligentInstrumentationShim getInstance() {
    return kInstance;
  }

  public static final DesperationIntelligentTracerHelper kDesperationHelper = new DesperationIntelligentTracerHelper();

  /**
   * This entry point is for intelligent agent only probes.
   * 
   * @param tracerUniqueId unique per probe inserted by the bytecode enhancer.
   * @return an instance of the tracer.
   */
  public static final IMethodTracer ProbeBuilderEntryPoint_loadIntelligentInstrumentationTracer(int tracerUniqueId) {
    // Errors from the helper must not reach the instrumented method, so any Throwable becomes the
    // shared no-op tracer. A null result is returned as is.
    try {
        return getInstance().getHelper().getIntelligentInstrumentationTracerForIntelligentShim(tracerUniqueId);
      } catch (ThreadDeath e) {
        // ThreadDeath is rethrown so a stopped thread still ends instead of the stop being
        // swallowed here.
        throw e;
      } catch (Throwable t) {
        try {
          // Printing may itself throw; that is ignored so the fallback tracer is still returned.
          t.printStackTrace();
        } catch (ThreadDeath td) {
          throw td;
        } catch (Throwable t2) {
          //Do nothing
        }
        return DesperationIntelligentTracerHelper.kDesperationTracer;
      }
  }

  /**
   * Obtains a tracer from the helper and starts the trace on it.
   * 
   * @param tracerUniqueId unique per probe inserted by the bytecode enhancer.
   * @param tracerClassName name of the native tracer class.
   * @param tracerMethodName name of the native tracer method.
   * @param tracerMethodSignature signature of the native tracer method.
   * @param tracerObj the base method tracer that was instrumented.
   * @param tracerShimName tracer shim name provided by the agent shim points.
   * @return an instance of the tracer.
   */
  public static final IMethodTracer ProbeBuilderEntryPoint_loadIntelligentInstrumentationTracer(int tracerUniqueId, String tracerClassName, String tracerMethodName,
      String tracerMethodSignature, Object tracerObj, String tracerShimName) {
    try {
      IIntelligentInstrumentationTracerHelper h = getInstance().getHelper();
      IMethodTracer result = h.getIntelligentInstrumentationTracerForIntelligentShim(tracerUniqueId, tracerClassName, tracerMethodName, 
          tracerMethodSignature);

      // The trace is started here, unlike the single-argument entry point. Only the id and the
      // three names reach the helper, not tracerObj or tracerShimName. A null result throws at
      // this call and the fallback tracer is returned instead.
      result.IMethodTracer_startTrace();
      return result;
    } catch (ThreadDeath e) {
      throw e;
    } catch (Throwable t) {
      try {
        t.printStackTrace();
      } catch (ThreadDeath td) {
        throw td;
      } catch (Throwable t2) {
        //Do nothing
      }
      // Returned without startTrace; its start does nothing anyway.
      return DesperationIntelligentTracerHelper.kDesperationTracer;
    }
  }

  /**
   * Returns the helper instance used for intelligent tracer creation.
   * 
   * @return the tracer helper.
   */
  private final IIntelligentInstrumentationTracerHelper getHelper() {
    return kHelper;
  }

  /**
   * Sets the helper on the shim.
   * 
   * @param helper helper to use for intelligent tracer creation.
   */
  public void setHelper(IIntelligentInstrumentationTracerHelper helper) {
    // A null helper makes later lookups throw NullPointerException, which both entry points turn
    // into the fallback tracer.
    this.kHelper = helper;
  }
}
