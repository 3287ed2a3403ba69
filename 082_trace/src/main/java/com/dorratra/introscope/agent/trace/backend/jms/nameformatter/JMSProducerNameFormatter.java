package com.dorratra.introscope.agent.trace.backend.jms.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.backend.jms.helper.JMSHelper;
import com.dorratra.util.feedback.Module;

/**
 *
 * This class is derived from JMSNameFormatter and resolves the destination for message producers.
 *
 */
public class JMSProducerNameFormatter extends JMSNameFormatter {

  private static final Module moduleName = new Module("JMSProducerNameFormatter");
  public JMSProducerNameFormatter(IAgent agent) {
    super(agent);
  }

  /**This method returns a valid Queue or Topic object pertaining to the invocation context
   * The sequence is-
   *  1) Check whether the destination is available as first argument to the producer.send method . If
   *  	the destination is unavailable as first argument, then proceed to step 2
   *
   *  2) Get the destination name through the producer API.
   *
   *  3) If step 2 fails, check the one of the session's destination map (Seesion Maps). Retrive destinationName OR
   *  destination object from this Map.
   *
   * @param invocationData
   * @return Object
   */
  protected Object getJMSDestination(InvocationData invocationData) {
    // Lookup order: the destination passed to send(), then the producer's own destination name,
    // then the session map entry for this producer.
    Object queueOrTopic = invocationData.getInvocationParameterAsObject(0);
    if(queueOrTopic == null || !JMSHelper.isJMSDestinationPassedAsFirstArg(invocationData, feedback)) {
      String producerDestination = JMSHelper.getDestinationNameUsingProducerAPI(invocationData, feedback);
      // "Unknown" from the producer API counts as not found.
      if(producerDestination == null || "Unknown".equals(producerDestination)) {
        Object jmsProducer = invocationData.getInvocationObject();
        queueOrTopic = JMSHelper.getDestinationInfoFromSession(jmsProducer);
      }
      else {
        // This branch returns a plain name String, not a destination object.
        return producerDestination;
      }
    }
    else {
      JMSHelper.debug(moduleName, "The destination was passed as an argumemnt to send()");
    }
    return queueOrTopic;
  }
}
