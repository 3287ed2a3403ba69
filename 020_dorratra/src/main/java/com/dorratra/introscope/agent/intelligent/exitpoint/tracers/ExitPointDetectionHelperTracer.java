/*
 * Exit point tracer that can tag its probe's method as a read or write method. When the optional
 * `type` parameter names a `WrappedStackTrace.Type`, ignoring case, the probe's method name is
 * added to that type's method set.
 */
package com.dorratra.introscope.agent.intelligent.exitpoint.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.intelligent.exitpoint.stacktrace.WrappedStackTrace;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.util.EnumSet;

public class ExitPointDetectionHelperTracer extends BaseExitPointDetectionHelperTracer {
  
  private final static String PARAM_KEY = "type";

  public ExitPointDetectionHelperTracer(
      IAgent agent, 
      AttributeListing parameters,
      ProbeIdentification probe, 
      Object sampleTracedObject) {
    super(agent, parameters, probe, sampleTracedObject);
    
    // Without a `type` parameter, no method name is registered.
    String value = getParameter(PARAM_KEY);
    if (value != null) {
      for (WrappedStackTrace.Type type : EnumSet.allOf(WrappedStackTrace.Type.class)) {
        // For example, a value of `write` matches `WRITE`, and later traces whose top method is
        // this probe's method are then sorted as writes; a value that names no constant adds
        // nothing.
        if (type.name().equalsIgnoreCase(value)) {
          type.addAffliatedMethod(probe.getProbeMethodName());
        }
      }
    }
  }
}
