/*
 * Backend tracer for a consumer receive call. Start qualifies the call only when JMSHelper finds
 * destination info in the session map for the consumer object and the stack is not empty. It then
 * sets a TRUE flag in the invocation data, registers itself as parameter callback and runs the
 * parent start. Finish runs the parent only if that flag is TRUE, which keeps start and finish
 * paired. JMSReceiveBackendErrorTracer and JMSReceiveBackendAggregatorTracer read the same key.
 */
package com.dorratra.introscope.agent.trace.backend.jms.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.jms.helper.JMSHelper;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.introscope.agent.trace.hc2.BackendTracer;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class JMSReceiveBackendTracer extends BackendTracer implements IInvocationDataParameterCallback,BackendProtocolsConstants   {

  private static final Module ModuleName = new Module("JMSReceiveBackendTracer");

  /**
   * Key of the qualification flag; it must match the literal used by the receive error and
   * aggregator tracers.
   */
  private final String START_TRACE_QUALIFIED_BACKEND_RECEIVE = "backend.jms.JMSReceiveBackendTracer";
  public JMSReceiveBackendTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sampleTracedObject) {
    super(agent, attributeListing, probeIdentification, sampleTracedObject);
  }

  public void ITracer_startTrace(int iIndex, InvocationData data) {
    Object messageConsumer = data.getInvocationObject();
    // A null result means the session map holds no entry for this consumer object.
    boolean isDestinationNull = JMSHelper.getDestinationInfoFromSession(messageConsumer)==null;
    if (!(isDestinationNull) && (!JMSHelper.isStackEmpty(data))) {
      data.put(START_TRACE_QUALIFIED_BACKEND_RECEIVE, Boolean.TRUE);
      data.setParameterCallback(this);
      super.ITracer_startTrace(iIndex, data);
    } else  if(!isDestinationNull){
      JMSHelper.debug(ModuleName, "failed to run JMSReceiveBackendTracer.ITracer_startTrace because the Stack was found to be Empty");
    }else	{
      JMSHelper.debug(ModuleName, "failed to run JMSReceiveBackendTracer.ITracer_startTrace  because the destination " +
          " was NULL for the Consumer object.Possibly JMSSessionTracer didn't run.");
    }
  }


  public void ITracer_finishTrace(int iIndex, InvocationData data) {
    // A missing value, as when start did not qualify, is treated as false and the parent finish is
    // skipped.
    Boolean wasStartTraceQualified = (Boolean) data.get(START_TRACE_QUALIFIED_BACKEND_RECEIVE);
    if (wasStartTraceQualified!=null && wasStartTraceQualified ) {
      super.ITracer_finishTrace(iIndex, data);
    } else   {
      JMSHelper.debug(ModuleName, "failed to call ITracer_finishTrace because the value of the attribute START_TRACE_QUALIFIED_BACKEND_RECEIVE was found as false ");
    }
  }

  public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map dissolvedBlamePointParameters) {
    if (JMSHelper.isCachedDestTypeAQueue(data)) {
      dissolvedBlamePointParameters.put("Queue Name", JMSHelper.getCachedDestinationName(data));
    }
    else if (JMSHelper.isCachedDestTypeATopic(data)) {
      dissolvedBlamePointParameters.put("Topic Name", JMSHelper.getCachedDestinationName(data));
    }
  }
}
