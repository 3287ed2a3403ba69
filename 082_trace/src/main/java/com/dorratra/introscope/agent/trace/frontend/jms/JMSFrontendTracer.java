/*
 * Traces a JMS message passed as the first argument of the traced method. On start it looks up the
 * message's destination by reflection, classifies it as a queue or a topic, and caches the
 * classification and name in the invocation data before delegating to FrontendTracer. The tracer
 * registers itself as the parameter callback, and IInvocationDataParameterCallback_addParameters
 * later reads back only those cached entries, so it relies on ITracer_startTrace having run first
 * for the same invocation data. A null message skips both start and finish processing.
 */
package com.dorratra.introscope.agent.trace.frontend.jms;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.introscope.agent.trace.hc2.FrontendTracer;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class JMSFrontendTracer extends FrontendTracer implements IInvocationDataParameterCallback, BackendProtocolsConstants {

    /**
     * Module feedback channel, taken from the agent once in the constructor and used by every
     * error report in this class.
     */
    final IModuleFeedbackChannel logger;
    final Module module = new Module("JmsFrontendTracer");

    public JMSFrontendTracer(IAgent agent, AttributeListing listing, ProbeIdentification id, Object obj) {
        super(agent, listing, id, obj);
        logger = agent.IAgent_getModuleFeedback();
    }
    
    @Override
    public void ITracer_startTrace(int traceIndex, final InvocationData data){
        Object jmsMsg = data.getInvocationParameterAsObject(0);
        if(jmsMsg==null) return;

        data.setParameterCallback(this);

        Object destinationObject = getDestination(data);

        // resolve and cache the destination name for the parameter callback
        if(destinationObject!=null){
            // The queue check runs first, so a destination that implements both interfaces is
            // treated as a queue and the topic check never runs.
            boolean isQueue = this.isQueue(data, destinationObject);
            if(isQueue){
                String queueName = getQueueName(data, destinationObject);
            }else if(isTopic(data, destinationObject)){
                String topicName = getTopicName(data, destinationObject);
            }
        }

        super.ITracer_startTrace(traceIndex, data);
    }


    /**
     * Calls getJMSDestination() on parameter 0 by reflection; any failure is logged and yields
     * null, which makes ITracer_startTrace skip classification.
     */
    private Object getDestination(InvocationData data){
        Object result = null;
        try {
            result = ReflectionUtils.invokeMethodOnObject(data.getInvocationParameterAsObject(0), "getJMSDestination", new Class[0], new Object[0]);
        }catch (Exception e) {
            logger.error(module, "Could not get Destination Object" + e);
        }
        return result;
    }

    private boolean isQueue(final InvocationData data, final Object destinationObj){
        Class queueClass = null;
        // A cached answer from an earlier call on the same invocation data wins; this is how the
        // callback, which passes a null destination, reuses the start-time result.
        Boolean isQueue = (Boolean)data.get("Jms.is.Queue.Key");

        if(isQueue != null)
            return isQueue;

        boolean result = false;


        // With a null destination and nothing cached, the answer is false and nothing is stored.
        if (destinationObj != null) {
            try {
                ClassLoader cl = destinationObj.getClass().getClassLoader();
                // javax.jms.Queue is loaded through the destination's own class loader, and a
                // failed lookup is cached as false so it is not retried.
                queueClass = Class.forName("javax.jms.Queue", true, cl);
            } catch (ClassNotFoundException cnfe) {
                logger.error(module, "Could not get Class information for Queue " + cnfe.getMessage());
                data.put("Jms.is.Queue.Key", false);
                return false;
            }
            result = queueClass.isAssignableFrom(destinationObj.getClass ());
            data.put("Jms.is.Queue.Key", result);
        }
        return result;
    }

    /**
     * Follows the same pattern as isQueue, using javax.jms.Topic and the "Jms.is.Topic.Key" entry.
     */
    private boolean isTopic(final InvocationData data, final Object topicObj){
        Class topicClass = null;
        Boolean isTopic = (Boolean)data.get("Jms.is.Topic.Key");

        if(isTopic != null)
            return isTopic;

        boolean result = false;


        if (topicObj != null) {
            try {
                ClassLoader cl = topicObj.getClass().getClassLoader();
                topicClass = Class.forName("javax.jms.Topic", true, cl);
            } catch (ClassNotFoundException cnfe) {
                logger.error(module, "Could not get Class information for Queue " + cnfe.getMessage());
                data.put("Jms.is.Topic.Key", false);
                return false;
            }
            result = topicClass.isAssignableFrom(topicObj.getClass ());
            data.put("Jms.is.Topic.Key", result);
        }
        return result;
    }

    private String getQueueName(final InvocationData data, final Object queue){
        String queueName = "Unknown Queue";
        String cachedQueueName = (String)data.get("Jms.Queue.Key");

        if(cachedQueueName != null)
            return cachedQueueName;


        if (queue != null) {
            try {
                queueName = (String)ReflectionUtils.invokeMethodOnObject(queue, "getQueueName", new Class[0], new Object[0]);
            } catch (Exception e) {
                logger.error(module, "Unable to get Queue Name" + e.getCause().getMessage());
            }
        }
        // The name is cached even when it is the "Unknown Queue" fallback, so a failed reflection
        // call is not repeated for this invocation data.
        data.put("Jms.Queue.Key",  queueName);
        return queueName;
    }

    private String getTopicName(final InvocationData data, final Object topic){
        String topicName = "Unknown Topic";
        String cachedtopicName = (String)data.get("Jms.Topic.Key");

        if(cachedtopicName != null)
            return cachedtopicName;


        if (topic != null) {
            try {
                topicName = (String)ReflectionUtils.invokeMethodOnObject(topic, "getTopicName", new Class[0], new Object[0]);
            } catch (Exception e) {
                logger.error(module, "Unable to get Topic Name" + e.getCause().getMessage());
            }
        }
        // Caches the result, including the "Unknown Topic" fallback, under "Jms.Topic.Key".
        data.put("Jms.Topic.Key",  topicName);
        return topicName;
    }

    @Override
    public void ITracer_finishTrace(int traceIndex, final InvocationData data){
        Object jmsMsg = data.getInvocationParameterAsObject(0);
        if(jmsMsg==null) return;

        
        super.ITracer_finishTrace(traceIndex, data);
    }


    /**
     * Only cached entries are consulted, because null is passed as the destination; if start-time
     * classification never ran, both checks return false and no name is added.
     */
    public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map paramMap) {
        if(isQueue(data, null)){
            paramMap.put("Queue Name", getQueueName(data, null));
        }else if(isTopic(data, null)){
            paramMap.put("Topic Name", getTopicName(data, null));
        }
    }
}
