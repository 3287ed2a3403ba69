/*
 * Records each consumer or producer returned by a traced session method, together with that
 * method's first argument, through JMSHelper.populateConsumerOrProducerDetails. The receive
 * tracers and name formatters later look up destination info by that returned object. Start does
 * nothing, and all the work happens at finish, once the return value exists.
 */
package com.dorratra.introscope.agent.trace.backend.jms.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.backend.jms.helper.JMSHelper;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class JMSSessionTracer extends ASingleInstanceTracerFactory {

  /**
   * Reentrancy level derived once from kNone when the instance is created and returned unchanged
   * by ITracerFactory_getReentrancyLevel.
   */
  private ReentrancyLevel fReEntryLeveL = calculateReentrancyLevel(ReentrancyLevel.kNone);
  private static Module sModule = new Module("JMSSessionTracer");

  public JMSSessionTracer(IAgent agent,
                          AttributeListing attributeListing,
                          ProbeIdentification probeIdentification,
                          Object sample) {
    super(agent, attributeListing, probeIdentification, sample);
  }

  public void ITracer_startTrace(int index, InvocationData data) {
    return;
  }

  /**
   * Records the details of the consumer or producer returned by the traced
   * session method together with its first argument, so later tracers can
   * look up its destination.
   * @param iIndex
   * @param data
   */
  public void ITracer_finishTrace(int iIndex, InvocationData data) {
    // Read at finish because the returned object only exists after the traced method has returned.
    Object msgConsumer = data.getInvocationReturnValueAsObject();
    JMSHelper.populateConsumerOrProducerDetails(msgConsumer, data.getInvocationParameterAsObject(0));
  }

  public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
    return fReEntryLeveL;
  }

  public boolean ITracerFactory_isShutoff() {
    return false;
  }
}
