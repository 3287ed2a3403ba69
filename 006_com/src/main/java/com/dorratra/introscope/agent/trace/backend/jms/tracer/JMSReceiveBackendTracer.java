/*
 * Traces JMS consumer receive calls through the base backend tracer. Start proceeds only when a
 * destination is recorded for the consumer object and the stack in the invocation data is not
 * empty. Start records that decision in the invocation data, and finish reads it back so the base
 * finish runs only after a base start. While tracing, it adds the cached queue or topic name as an
 * attribute.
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

/**
 * Backend tracer for JMS message consumer receive calls.
 */

public class JMSReceiveBackendTracer extends BackendTracer implements IInvocationDataParameterCallback, BackendProtocolsConstants
{
  private static final Module ModuleName = new Module("JMSReceiveBackendTracer");
  /**
   * Key under which start stores its decision in the invocation data, where finish reads it for
   * the same invocation.
   */
  final private String START_TRACE_QUALIFIED_BACKEND_RECEIVE = "backend.jms.JMSReceiveBackendTracer";
  

  public JMSReceiveBackendTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object tracerKey)
  {
    super(agent, attributeListing, probeIdentification, tracerKey);    
  }
  
  public void ITracer_startTrace(int callerWorkerIndex, InvocationData invocationData)
  {
    boolean isStartTraceQualified = false;
    // The invocation object is the consumer whose destination the session tracing recorded.
    if((JMSHelper.getDestinationInfoFromSession(invocationData.getInvocationObject()) != null)){
    // a destination in the map means JMSSessionTracer ran for this consumer
     if(!JMSHelper.isStackEmpty(invocationData))
     {
      // The flag is written only on success, so an absent value means start was skipped.
      invocationData.put(START_TRACE_QUALIFIED_BACKEND_RECEIVE, Boolean.TRUE);
      isStartTraceQualified = true;
     } else
     {
       JMSHelper.debug(ModuleName, "failed to run JMSReceiveBackendTracer.ITracer_startTrace because the Stack was found to be Empty");
     }
    } else{
      JMSHelper.debug(ModuleName, "failed to run JMSReceiveBackendTracer.ITracer_startTrace " +
         " because the destination  was NULL for the Consumer object." +
         "Possibly JMSSessionTracer didn't run.");
    }
    if(isStartTraceQualified)
    { 
        invocationData.setParameterCallback(this);
        super.ITracer_startTrace(callerWorkerIndex, invocationData);
    }
  }

  public void ITracer_finishTrace(int callerWorkerIndex, InvocationData invocationData)
  {
    // The null check avoids unboxing a missing flag. Without the flag the base finish is skipped,
    // which keeps it paired with the base start.
    Boolean isStartTraceQualified = (Boolean) invocationData.get(START_TRACE_QUALIFIED_BACKEND_RECEIVE);
    if (isStartTraceQualified != null && isStartTraceQualified )
    {
      super.ITracer_finishTrace(callerWorkerIndex, invocationData);
    } else {
      JMSHelper.debug(ModuleName, "failed to call ITracer_finishTrace because the value of the " +
          "attribute START_TRACE_QUALIFIED_BACKEND_RECEIVE was found as false ");
    }
  }
  
  /**
   * Same mapping as the producer tracer: a queue name or topic name attribute, or nothing for any
   * other cached type.
   */
  public void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, Map map)
  {
    if(JMSHelper.isCachedDestTypeAQueue(invocationData))
    {
      map.put("ATTR_Queue Name", JMSHelper.getCachedDestinationName(invocationData));
    }
    else if(JMSHelper.isCachedDestTypeATopic(invocationData))
    {
      map.put("ATTR_Topic Name", JMSHelper.getCachedDestinationName(invocationData));
    }
  }
}
