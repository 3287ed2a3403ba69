/*
 * Error-reporting tracer for a receive call, gated on JMSReceiveBackendTracer. Both start and
 * finish run the parent only when the flag stored under "backend.jms.JMSReceiveBackendTracer" is
 * TRUE in the same invocation data. It must therefore run after the backend tracer's start has set
 * that flag; otherwise it reports nothing.
 */
package com.dorratra.introscope.agent.trace.backend.jms.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.introscope.agent.trace.hc2.MethodThrewErrorReportingTracer;
import com.dorratra.util.properties.AttributeListing;

public class JMSReceiveBackendErrorTracer extends MethodThrewErrorReportingTracer  
  implements BackendProtocolsConstants {


  public JMSReceiveBackendErrorTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sampleTracedObject) {
      super(agent, attributeListing, probeIdentification, sampleTracedObject);
    }

    public void ITracer_finishTrace(int i, InvocationData data){
      if(didBackendTracerRun(data)){
        super.ITracer_finishTrace(i,data);
      }
    }
    public void ITracer_startTrace(int i, InvocationData data) {
        if (didBackendTracerRun(data))  {
            super.ITracer_startTrace(i, data);
        }
    }

    /**
     * A missing flag counts as false, the same as an explicit FALSE.
     */
    private boolean didBackendTracerRun(InvocationData data){
      Boolean backendRun = (Boolean)data.get("backend.jms.JMSReceiveBackendTracer");

      if(backendRun != null  && backendRun)
        return true;
      else
        return false;
    }
}
