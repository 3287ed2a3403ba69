package com.dorratra.introscope.agent.trace.backend.jms.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.backend.jms.helper.JMSHelper;

/**
 *
 * This class is derived from JMSNameFormatter and resolves the destination for message consumers.
 *
 */
public class JMSReceiverNameFormatter extends JMSNameFormatter {

  public JMSReceiverNameFormatter(IAgent agent) {
    super(agent);
  }

  /**  This method returns a valid Queue or Topic object pertaining to the invocation context.
   * The destination info is retrieved from a Map (Session Map) that is populated when
   * a consumer is created.
   * The map key is the JMS consumer object
   * @param invocationData
   * @return the destination info, or null if none was found
   */  
  protected Object getJMSDestination(InvocationData invocationData) {
    // The session map is keyed by the consumer object. Entries are added by JMSSessionTracer, so a
    // consumer whose creation was not traced yields null.
    Object messageConsumer = invocationData.getInvocationObject();
    Object queueOrTopic = JMSHelper.getDestinationInfoFromSession(messageConsumer);
    return queueOrTopic;
  }

}
