/*
 * Traces JMS producer calls through the base backend tracer, but only when
 * JMSHelper.shouldRunProducerTracers accepts the invocation. While tracing, it also adds a queue
 * or topic name attribute taken from the cached destination.
 */
package com.dorratra.introscope.agent.trace.backend.jms.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.jms.helper.JMSHelper;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.introscope.agent.trace.hc2.BackendTracer;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class JMSBackendTracer extends BackendTracer implements IInvocationDataParameterCallback, BackendProtocolsConstants
{
  private static final Module ModuleName = new Module("JMSBackendTracer");
  protected final IModuleFeedbackChannel feedback;
  
  public JMSBackendTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object tracerKey)
  {
    super(agent, attributeListing, probeIdentification, tracerKey);
    feedback = agent.IAgent_getModuleFeedback();
  }
  public void ITracer_startTrace(int callerWorkerIndex, InvocationData invocationContext)
  {
    // Start and finish evaluate this check separately, so they stay paired only while its result
    // does not change between them.
    if(JMSHelper.shouldRunProducerTracers(invocationContext, feedback))
    {
      // The callback is registered before the base tracer starts, so it is in place for any
      // parameter collection during that start.
      invocationContext.setParameterCallback(this);
      super.ITracer_startTrace(callerWorkerIndex, invocationContext);
    }
    else
    {
      JMSHelper
          .debug(ModuleName, "failed to run JMSBackendTracer.ITracer_startTrace possibly because the destination was not found in the Map");
    }
  }

  public void ITracer_finishTrace(int callerWorkerIndex, InvocationData invocationContext)
  {
    if(JMSHelper.shouldRunProducerTracers(invocationContext, feedback))
    {
      super.ITracer_finishTrace(callerWorkerIndex, invocationContext);
    }
    else
    {
      JMSHelper
          .debug(ModuleName, "failed to run JMSBackendTracer.ITracer_finishTrace possibly because the destination was not found in the Map");
    }
  }

  /**
   * The queue test comes first. A cached type that is neither queue nor topic adds no attribute.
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
