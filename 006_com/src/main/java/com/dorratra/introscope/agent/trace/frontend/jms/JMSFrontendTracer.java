/*
 * Frontend-traces calls whose first argument is taken as a JMS message. Start resolves the
 * destination, classifies it as queue or topic, and caches that answer and the destination name in
 * the InvocationData. It then marks the invocation as qualified and registers itself as parameter
 * callback before starting the superclass trace. Finish runs the superclass only for qualified
 * invocations. The callback later reads the cached values back through the same helpers by passing
 * a null destination.
 */
package com.dorratra.introscope.agent.trace.frontend.jms;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.jms.helper.JMSHelper;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.introscope.agent.trace.hc2.FrontendTracer;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class JMSFrontendTracer extends FrontendTracer
    implements IInvocationDataParameterCallback, BackendProtocolsConstants
{

    final IModuleFeedbackChannel logger;
    final Module module;
    /**
     * InvocationData key for the qualification flag: TRUE after a successful start, FALSE when
     * start threw, absent when start returned early.
     */
    private final String START_TRACE_QUALIFIED_FRONTEND_LISTENER = "frontend.jms.JMSFrontendTracer";

    public JMSFrontendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object o)
    {
        super(agent, parameters, probeIdentification, o);
        module = new Module("JmsFrontendTracer");

        logger = agent.IAgent_getModuleFeedback();
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
    	// ThreadDeath is rethrown; any other failure is logged and dropped, as are failures while
    	// logging, so the traced call does not see them.
    	try {
    		Object message = (Object)data.getInvocationParameterAsObject(0);
    		if(message==null)
    			return;
    		
	    	Object dest = null;
	    	try
	        {
	            dest = JMSHelper.getDestination(data,getModuleFeedback());
	        	// Returning before the flag is set means finish will also skip the superclass.
	        	if(dest==null)
	        		return;
	            
	            // The name lookups run for their caching side effect; their results are unused
	            // here and are read back in IInvocationDataParameterCallback_addParameters. Topic
	            // is tested only when the destination is not a queue.
	            boolean isQueue = isQueue(data, dest);
	            if(isQueue)
	                getQueueName(data, dest);
	            else
	            {
	                boolean isTopic = isTopic(data, dest);
	                if(isTopic)
	                    getTopicName(data, dest);
	            }
				data.put(START_TRACE_QUALIFIED_FRONTEND_LISTENER, Boolean.TRUE);
	            data.setParameterCallback(this);
                super.ITracer_startTrace(tracerIndex, data);
	        }
	        catch (Throwable e)
	        {
	        	// Marking FALSE before rethrowing makes finish skip the superclass for a start
	        	// that failed partway.
	        	data.put(START_TRACE_QUALIFIED_FRONTEND_LISTENER, Boolean.FALSE);
	        	throw e;
	        }
	        
    	}
    	catch (ThreadDeath e) {
    		throw e;
    	}
        catch (Throwable e) {
        	try {
        		logger.error(module, "Unable to run JMSFrontendTracer: " +e.toString());
        		logger.verbose(e);
        	}
        	catch (ThreadDeath e2) {
        		throw e2;
        	}
        	catch (Throwable e2) {
        	}
        }
    }


    /**
     * Reflectively calls getJMSDestination on the first invocation argument; any exception is
     * logged and yields null.
     */
    private Object getDestination(InvocationData context)
    {
    	Object dest=null;
        try
        {
            dest = ReflectionUtils.invokeMethodOnObject(context.getInvocationParameterAsObject(0), "getJMSDestination", new Class[0], new Object[0]);
        }
        catch(Exception e)
        {
            logger.error(module, "Could not get Destination Object" + e);
            dest=null;
        }
        return dest;
    }

    /**
     * Returns the cached answer under Jms.is.Queue.Key when present. Otherwise it loads
     * javax.jms.Queue through the destination's own class loader, so the assignability test uses
     * the interface that class sees, and caches the result; a missing class caches false. A null
     * destination with no cached answer returns false and caches nothing.
     */
    private boolean isQueue(InvocationData context, Object dest)
    {
        Class queueClass = null;
        Boolean isQueue=(Boolean)context.get("Jms.is.Queue.Key");
        if(isQueue!=null)
        	return isQueue.booleanValue();
        
        boolean result = false;
        if (dest!=null) {
	        
	        try {
	            queueClass = Class.forName("javax.jms.Queue", true, dest.getClass().getClassLoader());
	        } catch (ClassNotFoundException e) {
	            logger.error(module, "Could not get Class information for Queue " + e.getMessage());
	            context.put("Jms.is.Queue.Key", false);
	            return false;
	        }
	        result = queueClass.isAssignableFrom(dest.getClass());
	        context.put("Jms.is.Queue.Key", result);
        }
        return result;
    }

    /**
     * Same scheme as isQueue, using javax.jms.Topic and the Jms.is.Topic.Key entry.
     */
    private boolean isTopic(InvocationData context, Object dest)
    {
        Class topicClass = null;
        Boolean isTopic=(Boolean)context.get("Jms.is.Topic.Key");
        if(isTopic!=null)
        	return isTopic.booleanValue();
        
        boolean result = false;
        if (dest!=null) {
	        
	        try {
	        	topicClass = Class.forName("javax.jms.Topic", true,dest.getClass().getClassLoader());
	        } catch (ClassNotFoundException e) {
	        	logger.error(module, "Could not get Class information for Queue " + e.getMessage());
            	context.put("Jms.is.Topic.Key", false);
	            return false;
	        }
	        result = topicClass.isAssignableFrom(dest.getClass());
        	context.put("Jms.is.Topic.Key", result);
        }
        return result;
    }

    /**
     * Returns the name cached under Jms.Queue.Key, else asks the queue via getQueueName. The
     * fallback Unknown Queue is cached too, so the first call fixes the value for the invocation.
     */
    private String getQueueName(InvocationData context,Object queue)
    {
        String queueName = "Unknown Queue";
        String cachedQueueName = (String)context.get("Jms.Queue.Key");
        if(cachedQueueName != null)
        {
            return cachedQueueName;
        } else
        {
            if (queue!=null) {
	        	try
	            {
	                queueName = (String)ReflectionUtils.invokeMethodOnObject(queue, "getQueueName", new Class[0], new Object[0]);
	            }
	            catch(Exception e)
	            {
	                logger.error(module, "Unable to get Queue Name" + e.getCause().getMessage());
	            }
            }
            context.put("Jms.Queue.Key", queueName);
            return queueName;
        }
    }

    /**
     * Topic counterpart of getQueueName, cached under Jms.Topic.Key with Unknown Topic as
     * fallback.
     */
    private String getTopicName(InvocationData context,Object topic)
    {
        String topicName = "Unknown Topic";
        String cachedtopicName = (String)context.get("Jms.Topic.Key");
        if(cachedtopicName != null)
        {
            return cachedtopicName;
        } else
        {
            if (topic!=null) {
            
	        	try
	            {
	                topicName = (String)ReflectionUtils.invokeMethodOnObject(topic, "getTopicName", new Class[0], new Object[0]);
	            }
	            catch(Exception e)
	            {
	                logger.error(module, "Unable to get Topic Name" + e.getCause().getMessage());
	            }
            }
            context.put("Jms.Topic.Key", topicName);
            return topicName;
        }
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData context)
    {
    	// A missing flag and a FALSE flag both skip the superclass finish.
    	Boolean wasStartTraceQualified = (Boolean)context.get(START_TRACE_QUALIFIED_FRONTEND_LISTENER);
    	if (wasStartTraceQualified == null || !wasStartTraceQualified.booleanValue())
    	{
    		JMSHelper.debug(module, "Failed to run JMSFrontendTracer.ITracer_finishTrace because the value of the attribute START_TRACE_QUALIFIED_FRONTEND_LISTENER was found as false ");
    	}
    	else
            super.ITracer_finishTrace(tracerIndex, context);
    }

    public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters)
    {
        String queueName = null;
        String topicName = null;
        // The literal Unknown is treated like an absent value.
        String queueManagerName=JMSHelper.getCachedQueueManagerName(data);
        if(queueManagerName!=null && !queueManagerName.equals("Unknown"))
        	parameters.put("ATTR_QueueManager Name", queueManagerName);
        
        String hostName=JMSHelper.getCachedHostName(data);
        if(hostName!=null && !hostName.equals("Unknown"))
        	parameters.put("ATTR_QueueManager Hostname", hostName);
        
        // With a null destination these helpers answer only from the cache filled during start. If
        // nothing was cached, no name attribute is added.
        if(isQueue(data, null))
        {
            queueName = getQueueName(data, null);
            // Names are trimmed only when a real queue manager name is known; otherwise the cached
            // name, possibly Unknown Queue, is stored unchanged.
            if(queueManagerName!=null && !queueManagerName.equals("Unknown") && queueName!=null)
            {
            	queueName=JMSHelper.substituteMetricSeparatorChars(queueName);
                if(queueName!=null)
                {
                	if (queueName.contains("mdWriteEnabled"))
                		queueName = queueName.substring(9,queueName.indexOf("?"));
                	else
                		queueName = queueName.replace("queue_", "").replaceAll("/", "");
                }
            }
            parameters.put("ATTR_Queue Name", queueName);
        } else
        if(isTopic(data, null))
        {
            topicName = getTopicName(data, null);
            if(queueManagerName!=null && !queueManagerName.equals("Unknown") && topicName!=null)
            {
            	topicName=JMSHelper.substituteMetricSeparatorChars(topicName);
                if(topicName!=null)
                {
                	// Same trimming as for queues, with topic_ as the removed text.
                	if (topicName.contains("mdWriteEnabled"))
                		topicName = topicName.substring(9,topicName.indexOf("?"));
                	else
                		topicName = topicName.replace("topic_", "").replaceAll("/", "");
                }
            }
            parameters.put("ATTR_Topic Name", topicName);
        }
    }
}
