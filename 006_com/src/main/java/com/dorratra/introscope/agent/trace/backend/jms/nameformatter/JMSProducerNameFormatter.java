/*
 * Supplies the destination object that the inherited name formatting works from. It prefers the
 * call's first argument when that argument is non-null and the helper accepts it as a destination;
 * otherwise it asks the helper about the invoked object.
 */
package com.dorratra.introscope.agent.trace.backend.jms.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.backend.jms.helper.JMSHelper;

public class JMSProducerNameFormatter extends JMSNameFormatter{
	
	public JMSProducerNameFormatter(IAgent agent) {
		super(agent);
	}

	protected Object getJMSDestination(InvocationData data) {
		Object firstArg = data.getInvocationParameterAsObject(0);
		if(firstArg != null && JMSHelper.isJMSDestinationPassedAsFirstArg(data, feedback)){
			return firstArg;
		}
		Object jmsConsumer = data.getInvocationObject();
		return JMSHelper.getDestinationInfoForConsumer(jmsConsumer);
	}
	
}
