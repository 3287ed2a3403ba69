/*
 * Supplies the destination for the inherited name formatting by passing only the invoked object,
 * never the arguments, to the same helper lookup that the producer formatter falls back on.
 */
package com.dorratra.introscope.agent.trace.backend.jms.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.backend.jms.helper.JMSHelper;

public class JMSReceiverNameFormatter extends JMSNameFormatter{
		
	public JMSReceiverNameFormatter(IAgent agent) {
		super(agent);
	}
	
	protected Object getJMSDestination(InvocationData data) {
		Object jmsConsumer = data.getInvocationObject();
		return JMSHelper.getDestinationInfoForConsumer( jmsConsumer);
	}
}
