package com.dorratra.introscope.agent.trace.backend.jms.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.jms.helper.JMSHelper;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

/**
 *
 * This aggregator tracer is based of BlamePointTracer (HC2).
 * At the start of the trace it runs only when a destination is found in the
 * session map for the consumer and the stack is not empty; it then marks the
 * invocation data with the START_TRACE_QUALIFIED_BACKEND_RECEIVE flag.
 * At the finish trace the tracer will further call the
 * super.ITracer_finishTrace only when that flag has been set to true.
 */
public class JMSReceiveBackendAggregatorTracer extends BlamePointTracer {


  private static final Module ModuleName = new Module("JMSReceiveBackendAggregatorTracer");

  public JMSReceiveBackendAggregatorTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sampleTracedObject) {
    super(agent, attributeListing, probeIdentification, sampleTracedObject);
  }

  public void ITracer_startTrace(int iIndex, InvocationData data) {
    Object messageConsumer = data.getInvocationObject();
    boolean isMessageConsumerNull = JMSHelper.getDestinationInfoFromSession(messageConsumer) == null;
    // Needs both a session-map destination and a non-empty stack. The flag set here uses the same
    // key that JMSReceiveBackendErrorTracer reads, so the error tracer also runs when only this
    // tracer qualified.
    if (!(isMessageConsumerNull) && (!JMSHelper.isStackEmpty(data))) {
      data.put("backend.jms.JMSReceiveBackendTracer", Boolean.TRUE);
      super.ITracer_startTrace(iIndex, data);
    } else  if(!isMessageConsumerNull){
      JMSHelper.debug(ModuleName, "failed to run JMSReceiveBackendAggregatorTracer.ITracer_startTrace because the Stack was found to be Empty");
    }else	{
      JMSHelper.debug(ModuleName, "failed to run JMSReceiveBackendAggregatorTracer.ITracer_startTrace  because the destination " +
          " was NULL for the Consumer object.Possibly JMSSessionTracer didn't run.");
    }
  }

  public void ITracer_finishTrace(int iIndex, InvocationData data) {

    // A missing flag counts as false, so finish runs only after a qualified start on the same
    // invocation data.
    Boolean wasStartTraceQualified = (Boolean) data.get("backend.jms.JMSReceiveBackendTracer");
    if (wasStartTraceQualified!=null && wasStartTraceQualified)  {
      super.ITracer_finishTrace(iIndex, data);
    } else   {
      JMSHelper.debug(ModuleName, "failed to call ITracer_finishTrace because the value of the attribute START_TRACE_QUALIFIED_BACKEND_RECEIVE was found as false ");
    }
  }
}
