package com.dorratra.introscope.agent.trace.correlation.jms;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.jms.helper.JMSCorrelationHelper;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.introscope.agent.trace.correlation.BackendProtocolsCorrelationTracer;
import com.dorratra.introscope.agent.trace.frontend.jms.JMSReceiveSharedTracerHelper;
import com.dorratra.util.properties.AttributeListing;

// Agent tracer for JMS which reads correlation id and
// places it in the calling thread's local storage.

public class JMSIncomingCorrelationByReturnTracer extends BackendProtocolsCorrelationTracer implements BackendProtocolsConstants
{
  public JMSIncomingCorrelationByReturnTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification spec, Object tracerSample)
  {
    super(agent, attributeListing, spec, tracerSample);
  }

  // InvocationData may hold, under the key
  // "jms.receive.invocationobj.key", the JMS message
  // object.

  public void ITracer_startTrace(int probeID, InvocationData invocationData)
  {
    // Only acts when the receive probe stored the message under this key; otherwise the thread
    // cache is left unchanged.
    Object msgObj = invocationData.get("jms.receive.invocationobj.key");
    if (msgObj != null)
    {
      // Find the correlation ID for the message object
      String corid = JMSCorrelationHelper.getCorrelationId(msgObj, invocationData, logger, module);

      // set thread cache.
      JMSReceiveSharedTracerHelper.getJMSReceiveTxnCache(invocationData).incomingCorId = corid;

      // set incoming correlation id in the transaction cache.
      setIncomingCorrelationId(invocationData, corid, "CorJMSCrossProcessData");
    }

  }

}
