/*
 * Sets a frontend boundary around a traced call and supplies its JMS parameters. On start it
 * places the invocation's start cursor at the given transaction element, records that element as
 * the last frontend cursor, sets the front boundary for this tracer index and registers itself as
 * parameter callback. On end it clears only the front boundary. The callback reports values
 * already stored in the InvocationData.
 */
package com.dorratra.introscope.agent.trace.frontend.jms;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.jms.helper.JMSHelper;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class JMSReceiveFrontendTTTracer extends BlamePointTracer implements IInvocationDataParameterCallback, BackendProtocolsConstants
{

	public JMSReceiveFrontendTTTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object o)
    {
        super(agent, parameters, probeIdentification, o);
    }

	/**
	 * The stack element must be an InvocationData, since it is cast to one. doOnEndTrace clears
	 * the boundary set here for the same tracer index.
	 */
	public void doOnStartTrace(int tracerIndex, IStackElement stack, ITransactionElement fAnalysis2)
	{
        ((InvocationData)stack).setStartCursorAt(fAnalysis2, tracerIndex);
        stack.setLastFrontendCursor(fAnalysis2);
        ((InvocationData)stack).setFrontBoundary(tracerIndex);
        stack.setParameterCallback(this);
    }

    public void doOnEndTrace(int tracerIndex, IStackElement stack, ITransactionElement fAnalysis2)
    {
        ((InvocationData)stack).unsetFrontBoundary(tracerIndex);
    }

    public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters)
    {
    	// Class and Method are copied without a null check.
    	parameters.put("Class", data.get("Class"));
        parameters.put("Method", data.get("Method"));
        
        String queueName = null;
        String topicName = null;
        String queueManagerName=JMSHelper.getCachedQueueManagerName(data);
        if(queueManagerName!=null && !queueManagerName.equals("Unknown"))
        	parameters.put("ATTR_QueueManager Name", queueManagerName);
        
        String hostName=JMSHelper.getCachedHostName(data);
        if(hostName!=null && !hostName.equals("Unknown"))
        	parameters.put("ATTR_QueueManager Hostname", hostName);
        
        
        // Names come from the ATTR_ entries in the InvocationData. Trimming needs only a non-null
        // queue manager name, even Unknown, and applies no separator substitution. A queue name
        // takes precedence over a topic name, e.g. queue_ORDERS/IN with any non-null manager gives
        // ORDERSIN.
        if(((queueName = (String)data.get("ATTR_Queue Name"))!=null))
        {
            if(queueManagerName!=null)
            {
            	if (queueName.contains("mdWriteEnabled"))
            		queueName = queueName.substring(9,queueName.indexOf("?"));
            	else
            		queueName = queueName.replace("queue_", "").replaceAll("/", "");
            }
            parameters.put("ATTR_Queue Name", queueName);
        } else
        if((topicName = (String)data.get("ATTR_Topic Name"))!=null)
        {
            if(queueManagerName!=null)
            {
            	if (topicName.contains("mdWriteEnabled"))
            		topicName = topicName.substring(9,topicName.indexOf("?"));
            	else
                	topicName = topicName.replace("topic_", "").replaceAll("/", "");
            }
            parameters.put("ATTR_Topic Name", topicName);
        }
    }
    
}
