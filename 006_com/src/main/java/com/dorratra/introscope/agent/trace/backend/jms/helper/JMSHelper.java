/*
 * Static utilities for JMS tracing that classify a destination by reflection, read queue manager
 * and host names, and copy message properties out and back in. Results worth reusing within one
 * invocation are cached in its InvocationData under string keys. For example, getDestinationType
 * stores "jms.destination.type", and the isCachedDestType methods only read that key back. A weak
 * identity map, filled by populateConsumerOrProducerDetails, links a producer or consumer instance
 * to its destination so shouldRunProducerTracers and shouldRunFinishTraceOnSyncReceiver can
 * recognise it later. The map and the feedback channel are set once in the static block, so
 * methods that use them need the agent to have been available when the class loaded.
 */
package com.dorratra.introscope.agent.trace.backend.jms.helper;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualElement;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.backend.jms.nameformatter.JMSNameFormatter;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.adt.IWeakIdentityMap;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds no instance state; every member is static, so the cached interface classes and the weak
 * map are shared by all threads and callers.
 */
public class JMSHelper
{
	/**
	 * Tag passed with every log message this helper writes, so its output is grouped under one
	 * module name.
	 */
	public static final Module module = new Module("JMSHelper");
	
    //A weak map that contains the Message Producer or Message Consumer as the weak key and corresponding 
    //jms Destination as the weak value
	private static IWeakIdentityMap consumersOrProducersInfo;
	//JMS interface classes, loaded lazily and used to check the type of a destination
	private static Class jmsQueueClass;
	private static Class jmsTopicClass;
		
	/**
	 * Each of these cached interface classes is resolved on first use through the class loader of
	 * the first destination passed in, and is then reused for every later destination.
	 */
	private static Class jmsTemporaryQueueClass = null;
	private static Class jmsTemporaryTopicClass = null;
	private static Class jmsDestinationClass = null;
	
	/**
	 * Assigned only by the static block and left null when the agent could not be obtained; debug,
	 * info and error dereference it directly.
	 */
	private static volatile IModuleFeedbackChannel agentFeedBackChannel;
	
	/**
	 * Replacement used by substituteMetricSeparatorChars for both ':' and '|'.
	 */
	private final static char UNDERSCORE_CHAR = '_';
	
	//static initialization block that is used for initializing the feedback channel and the consumersOrProducersInfo map
	static
	{
		// If AgentShim.getAgent throws, neither field below is assigned and both stay null.
		IAgent agent = null;
		try
		{
		    agent = AgentShim.getAgent();		   
		    agentFeedBackChannel = agent.IAgent_getModuleFeedback();
			// Identity keys mean lookups match the same producer or consumer object rather than an
			// equal one, and weak keys let entries drop once that object is collected; the map is
			// capped.
			consumersOrProducersInfo = agent.IAgent_getConcurrentMapFactory().getConcurrentCappedWeakIdentityMap("jmsConsumerToDestination");	
		}
		catch (AgentNotAvailableException e1)
		{
		    //do nothing
		}
	}
	
	/**
	 * Requires the static block to have created the map; a later getDestinationInfoFromSession
	 * with the same instance returns jmsDestination.
	 */
	public static void populateConsumerOrProducerDetails(Object msgConsumerOrProducer, Object jmsDestination)
	{
		consumersOrProducersInfo.putWeak(msgConsumerOrProducer, jmsDestination);
	}

	/**
	 * Returns null when nothing was recorded for this exact instance; callers treat a non-null
	 * result as proof of a known destination.
	 */
	public static Object getDestinationInfoFromSession(Object msgConsumerOrProducer)
	{
		return consumersOrProducersInfo.getWeak(msgConsumerOrProducer);
	}
	
	/**
	 * Treats invocation parameter 0 as a message and calls its getJMSDestination reflectively; any
	 * failure, including a missing parameter or method, is logged and yields null.
	 */
	public static Object getDestination(InvocationData data, IModuleFeedbackChannel logger)
	{
		Object dest = null;
		
		try
		{
			dest = ReflectionUtils.invokeMethodOnObject(data.getInvocationParameterAsObject(0), "getJMSDestination", new Class[0], new Object[0]);
		}
		catch(Exception e)
		{
			logger.error(module, "Could not get Destination Object  Exception: " + e + " Cause: " + e.getCause());
		}
		
		return dest;    
	}
    
    /**
     * Returns false for a null destination or when the Queue interface cannot be loaded, and
     * otherwise true if the destination's class implements it.
     */
    public static boolean isQueue(Object dest, IModuleFeedbackChannel logger)
    {
    	boolean result = false;
    	
    	if(dest != null)
    	{
	    	try
			{
				if(jmsQueueClass == null)
					jmsQueueClass = Class.forName("javax.jms.Queue", true, dest.getClass().getClassLoader());		
				
				// isAssignableFrom compares against the cached class, so a destination from a
				// different class loader that defines its own copy of the interface would not
				// match.
				result = jmsQueueClass.isAssignableFrom(dest.getClass());
			}
	    	catch (ClassNotFoundException e)
			{
	    		logger.error(module, "Could not get Class information for Queue  Exception: " + e + " Cause: " + e.getCause());
			}
    	}	
    	
    	return result;
    }
    
    /**
     * Asks the destination itself through its own isQueue and isTopic methods instead of an
     * interface check, returning "Queues", "Topics" or "Unknown".
     */
    private static String getWeblogicDestinationType(Object dest, IModuleFeedbackChannel logger)
    {
        // XXXX - eventually find a way to seperate these metrics out by
        // temporary vs non-temporary
        String destinationType = "Unknown";
        try
        {
            try
            {
                // A missing method or a non-Boolean result throws here and is handled by the inner
                // catch, leaving the type "Unknown".
                boolean isQueue = ((Boolean)ReflectionUtils.invokeMethodOnObject(dest, "isQueue", new Class[0], new Object[0]))
                        .booleanValue();
                if (isQueue)
                {
                    destinationType = "Queues";
                }
                else
                {
                    // Checked only when isQueue answered false, so an object that answers true to
                    // both is reported as "Queues".
                    boolean isTopic = ((Boolean)ReflectionUtils.invokeMethodOnObject(dest, "isTopic", new Class[0], new Object[0]))
                            .booleanValue();
                    if (isTopic)
                    {
                        destinationType = "Topics";
                    }
                }
            }
            catch (Exception e)
            {
                logger.error("Failed to find if destination being used is a Weblogic Queue");
            }
        }
        catch (Throwable e)
        {
            // ignore, the type stays unknown
        }
        return destinationType;
    }
    
    /**
     * Same pattern as isQueue but for the Topic interface; false for null or when the interface is
     * unavailable.
     */
    public static boolean isTopic(Object dest, IModuleFeedbackChannel logger)
    {
    	boolean result = false;
    	if(dest != null)
    	{
	    	try
			{
				if(jmsTopicClass == null)
					jmsTopicClass = Class.forName("javax.jms.Topic", true, dest.getClass().getClassLoader());		
				
				result = jmsTopicClass.isAssignableFrom(dest.getClass());
			}
	    	catch (ClassNotFoundException e)
			{
	    		logger.error(module, "Could not get Class information for Queue  Exception: " + e + " Cause: " + e.getCause());
			}
    	}
    	
    	return result;
    }
    
    /**
     * Returns "Unknown Queue" for a null queue or when the reflective call fails; if getQueueName
     * itself returns null, null is returned.
     */
    public static String getQueueName(Object queue, IModuleFeedbackChannel logger)
    {
    	String queueName = "Unknown Queue";
    	
    	if(queue != null)
    	{
	    	try
	    	{
	    		//get the queueName
	    		queueName = (String) ReflectionUtils.invokeMethodOnObject(queue, "getQueueName", new Class[0], new Object[0]);
	    		// Keeps only the part before the first '?', e.g. "orders?persistent=true" becomes
	    		// "orders".
	    		queueName = stripQueryFromName(queueName);
	    	}
	    	catch (Exception e)
			{
				logger.error(module, "Unable to get Queue Name Exception: " + e + " Cause: " + e.getCause());
			}
    	}
    	
    	return queueName;
    }
    
    /**
     * Mirrors getQueueName with getTopicName and the default "Unknown Topic".
     */
    public static String getTopicName(Object topic, IModuleFeedbackChannel logger)
    {
    	String topicName = "Unknown Topic";
    	if(topic != null)
    	{
        	try
        	{
        		//get the topicName
        		topicName = (String) ReflectionUtils.invokeMethodOnObject(topic, "getTopicName", new Class[0], new Object[0]);
        		topicName = stripQueryFromName(topicName);
        	}
        	catch (Exception e)
        	{
        		logger.error(module, "Unable to get Topic Name Exception: " + e + " Cause: " + e.getCause());
        	}
    	}
    	
    	return topicName;
    }
    
    /**
     * Cuts at the first '?' only: "a?b?c" gives "a", "?x" gives "", and a name with no '?' or a
     * null name is returned unchanged.
     */
    private static String stripQueryFromName(String name)
    {
    	if(name != null)
    	{
    		int queryIndex = name.indexOf("?");
    		if(queryIndex != -1)
    			return name.substring(0, queryIndex);
    	}
    	
    	
    	return name;
    }
    
    /**
     * True when the object implements the JMS Destination interface; used by
     * isJMSDestinationPassedAsFirstArg to test parameter 0.
     */
    public static boolean isDestination(Object dest, IModuleFeedbackChannel logger)
    {
    	boolean result = false;
    	
    	if(dest != null)
    	{
	    	try
			{
				if(jmsDestinationClass == null)
					jmsDestinationClass = Class.forName("javax.jms.Destination", true, dest.getClass().getClassLoader());		
				
				result = jmsDestinationClass.isAssignableFrom(dest.getClass());
			}
	    	catch (ClassNotFoundException e)
			{
	    		logger.error(module, "Could not get Class information for destination  Exception: " + e + " Cause: " + e.getCause());
			}
    	}

    	return result;
    }
    
    /**
     * Returns the type cached for this invocation if present; otherwise classifies the destination
     * and caches the result.
     */
    public static String getDestinationType(Object destination, IModuleFeedbackChannel feedback, InvocationData data)
    {
        String destinationType = (String) data.get("jms.destination.type");
        if (destinationType != null)
        {
            return destinationType;
        }
    	//defaults to unknown if values other than topic or queue
    	destinationType = "Unknown";
    	// A null destination returns "Unknown" without caching it, so a later call with a real
    	// destination can still classify it.
    	if (destination == null)
    	{
    		return destinationType;
    	}
        // Destinations whose class name contains the checked substring are classified by asking
        // the object, not by interface checks.
        if (isWeblogicDestination(destination))
        {
            // XXXX - eventually find a way to seperate these metrics out by
            // temporary vs non-temporary
            destinationType = getWeblogicDestinationType(destination, feedback);
        }
        else
        {
            // Queue is tested before Topic, so a class implementing both is reported as "Queues";
            // neither leaves "Unknown", which is cached like any other value.
            if (JMSHelper.isQueue(destination, feedback))
            {
                destinationType = "Queues";
            }
            else if (JMSHelper.isTopic(destination, feedback))
            {
                destinationType = "Topics";
            }
        }
    	data.put("jms.destination.type", destinationType);
    	return destinationType;
    	
    }
    
    
    
    
    /**
     * Case-sensitive substring match on the fully qualified class name; any package or class
     * containing the text matches.
     */
    private static boolean isWeblogicDestination(Object destination)
    {
        if(destination != null)
        {
            String destinClassName = destination.getClass().getName();
            if(destinClassName.indexOf("weblogic")!= -1)
                return true;
            else 
                return false;
        }
        else
            return false;
    }
	
	/**
	 * Replaces every ':' and '|' with '_', e.g. "a:b|c" becomes "a_b_c"; a null metric throws
	 * NullPointerException at the first replace.
	 */
	public static String substituteMetricSeparatorChars(String metric)
	{		
		String newMetric = null;
		
		 // Replace ':' with '_'
		newMetric = metric.replace(':', UNDERSCORE_CHAR);
		 
		// Replace '|' with '_'
		newMetric = newMetric.replace('|', UNDERSCORE_CHAR);
		
		return newMetric;
		
	}
	
	/**
	 * Same lazy interface check as isQueue, against TemporaryQueue.
	 */
	public static boolean isTempQueue(Object dest, IModuleFeedbackChannel logger)
	{
		boolean result = false;
	    	
	    	if(dest != null)
	    	{
		    	try
				{
					if(jmsTemporaryQueueClass == null)
						jmsTemporaryQueueClass = Class.forName("javax.jms.TemporaryQueue", true, dest.getClass().getClassLoader());		
					
					result = jmsTemporaryQueueClass.isAssignableFrom(dest.getClass());
				}
		    	catch (ClassNotFoundException e)
				{
		    		logger.error(module, "Could not get Class information for destination  Exception: " + e + " Cause: " + e.getCause());
				}
	    	}
		
		return result;
	}
	
	/**
	 * Same lazy interface check as isQueue, against TemporaryTopic.
	 */
	public static boolean isTempTopic(Object dest, IModuleFeedbackChannel logger)
	{
		boolean result = false;
	    	
	    	if(dest != null)
	    	{
		    	try
				{
					if(jmsTemporaryTopicClass == null)
						jmsTemporaryTopicClass = Class.forName("javax.jms.TemporaryTopic", true, dest.getClass().getClassLoader());		
					
					result = jmsTemporaryTopicClass.isAssignableFrom(dest.getClass());
				}
		    	catch (ClassNotFoundException e)
				{
		    		logger.error(module, "Could not get Class information for destination  Exception: " + e + " Cause: " + e.getCause());
				}
	    	}
		
		return result;
	}
	
	/**
	 * Short-circuits, so the TemporaryTopic interface is only loaded and checked when the
	 * destination is not a temporary queue.
	 */
	public static boolean isTempDestination(Object dest, IModuleFeedbackChannel logger)
	{
		if(isTempQueue(dest, logger) || isTempTopic(dest, logger))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Only a cached TRUE short-circuits; a cached FALSE falls through, so parameter 0 is rechecked
	 * and FALSE is stored again.
	 */
	public static boolean isJMSDestinationPassedAsFirstArg(InvocationData data, IModuleFeedbackChannel logger)
	{
		 Boolean isDestinationFirstArg = (Boolean) data.get("jms.dest.passed.as.first.arg");
	        if (isDestinationFirstArg != null && isDestinationFirstArg)
	        {
	            return true;
	        }
        	  // Parameter 0 is tested with isDestination, which returns false for null.
        	  Object dest = data.getInvocationParameterAsObject(0);
        	  boolean isDestination = JMSHelper.isDestination(dest, logger);
        	  data.put("jms.dest.passed.as.first.arg", isDestination ? Boolean.TRUE : Boolean.FALSE);
        	  return isDestination;
	}
	
	/**
	 * Reads getJMSRedelivered reflectively; a failed call, a non-Boolean result or a null result
	 * is logged and reported as false.
	 */
	public static boolean isMessageRedeliverySet(Object jmsMsgObject, IModuleFeedbackChannel logger, InvocationData data)
	{
		boolean msgReDelivered = false;
        	
        	try
            {
                msgReDelivered = ((Boolean) ReflectionUtils.invokeMethodOnObject(jmsMsgObject,
                									 "getJMSRedelivered", new Class[0], new Object[0])).booleanValue();	
            }
            catch(Exception e)
            {
               logger.error(module, "Could not check for msgRedelivery property in the msg  Object  Exception: " + e + " Cause: " + e.getCause());	 		
            }		
			
		return msgReDelivered;
	}
	
	/**
	 * Decides once per invocation, cached under "should run", whether producer tracing applies.
	 */
	public static boolean shouldRunProducerTracers(InvocationData data, IModuleFeedbackChannel feedback)
	{
	    Boolean shouldRun = (Boolean) data.get("should run");
	    if (shouldRun != null)
	    {
	        return shouldRun;
	    }
        String destinationNameUsingProducerAPI = getDestinationNameUsingProducerAPI(data, feedback);
        // Three tests in order with short-circuit: the producer's own destination name (anything
        // but null or "Unknown"), a destination registered for the invoked object, then a
        // Destination passed as parameter 0. The first test may also cache the destination type.
        shouldRun = (destinationNameUsingProducerAPI != null && !"Unknown".equals(destinationNameUsingProducerAPI)) || getDestinationInfoFromSession(data.getInvocationObject()) != null
            || isJMSDestinationPassedAsFirstArg(data, feedback);
        data.put("should run", shouldRun);
	    return shouldRun;
	}

	/**
	 * True only when the call returned a non-null value and the invoked object has a registered
	 * destination; the answer is cached so later calls for the same invocation skip both checks.
	 */
	public static boolean shouldRunFinishTraceOnSyncReceiver(InvocationData invocationData)
	{
	    Boolean shouldRun = (Boolean) invocationData.get("jms.receiver.tracer.should.finish");
	    if (shouldRun != null)
	    {
	        return shouldRun;
	    }
	    shouldRun = invocationData.getInvocationReturnValueAsObject() != null
                && getDestinationInfoFromSession(invocationData.getInvocationObject()) != null;
	    invocationData.put("jms.receiver.tracer.should.finish", shouldRun);
	    return shouldRun;
	}
	
    /**
     * Reads only the cache filled by getDestinationType and returns false if that has not run yet
     * for this invocation.
     */
    public static boolean isCachedDestTypeATopic(InvocationData data)
    {
        String destType = (String) data.get("jms.destination.type");
        if (destType != null && destType.equals("Topics"))
        {
            return true;
        }
        return false;
    }

    /**
     * Same as isCachedDestTypeATopic but matches "Queues".
     */
    public static boolean isCachedDestTypeAQueue(InvocationData data)
    {
        String destType = (String) data.get("jms.destination.type");
        if (destType != null && destType.equals("Queues"))
        {
            return true;
        }
        return false;
    }

    /**
     * Returns "Unknown" when no destination name is cached under "Jms.Destination.Key".
     */
    public static String getCachedDestinationName(InvocationData data)
    {
        String destinationName = (String) data.get("Jms.Destination.Key");
        if (destinationName != null)
        {
            return destinationName;
        }
        return "Unknown";
    }

    /**
     * Returns "Unknown" until getQueueManagerHostName has cached a non-empty host name.
     */
    public static String getCachedHostName(InvocationData data)
    {
        String hostName = (String) data.get("Hostname");
        if (hostName != null)
        {
            return hostName;
        }
        return "Unknown";
    }

    /**
     * Returns "Unknown" until getQueueManagerWithHostname has cached a non-empty queue manager
     * name.
     */
    public static String getCachedQueueManagerName(InvocationData data)
    {
        String destinationName = (String) data.get("QueueManager");
        if (destinationName != null)
        {
            return destinationName;
        }
        return "Unknown";
    }

    /**
     * Answers whether the virtual stack holds any real frame besides this invocation, ignoring
     * Dummy elements, and caches the answer.
     */
    public static boolean isStackEmpty(InvocationData data)
    {
        Boolean result = (Boolean) data.get("jms.perinterval.is.stack.empty.key");
        if (result != null)
        {
            return result;
        }
        // No root, or this invocation as the root, means nothing else is in the transaction, so
        // the stack counts as empty.
        IStackElement root = VirtualStack.getTransactionCache().getRoot();
        if ((root == null) || (root == data))
        {
            data.put("jms.perinterval.is.stack.empty.key", Boolean.TRUE);
            return true;
        }
        // For example, with root A (a real element) and this invocation on top, the walk starts at
        // A, A is not a Dummy, and the result is false.
        IStackElement top = VirtualStack.peek();
        if (top == data)
        {
            // Skip this invocation itself so it never counts as a frame of its own.
            top = top.getParent();
        }
        boolean isStackNotEmpty = false;
        for (IStackElement cur = top; cur != null; cur = cur.getParent())
        {
            if (!(cur instanceof VirtualElement.Dummy) && cur != data)
            {
                isStackNotEmpty = true;
                break;
            }
        }
        // The stored value is the inverse of the flag: TRUE means empty.
        result = isStackNotEmpty ? Boolean.FALSE : Boolean.TRUE;

        data.put("jms.perinterval.is.stack.empty.key", result);
        return result;
    }
	
	/**
	 * The debug flag is checked before forwarding; the message string is already built by the
	 * caller either way.
	 */
	public static void debug(Module moduleName, String debugMsg)
	{
		if(agentFeedBackChannel.isDebugEnabled())
			agentFeedBackChannel.debug(moduleName, debugMsg);
	}
	
	public static void info(Module moduleName, String msg)
	{
		agentFeedBackChannel.info(moduleName, msg);
	}
	
	public static void error(Module moduleName, String msg)
	{
		agentFeedBackChannel.error(moduleName, msg);
	}
	
	

    
    /**
     * Gets the destination name either from cache if already present or by using the Producer API getDestination()
     */
    public static String getDestinationNameUsingProducerAPI(InvocationData producerInvocationData, IModuleFeedbackChannel logger)
    {
        // Any failure below, including a null invocation object, ends in the catch and yields
        // "Unknown".
        try
        {
            // if the destination is already available from cache then we
            // use that value
            String destinationName = (String)producerInvocationData.get("Jms.Destination.Key");

            // A name cached under "Jms.Destination.Key" for this invocation is returned without
            // any reflection.
            if (destinationName != null)
            {
                return destinationName;
            }

            // Calls getDestination() on the invoked producer object; a producer without a
            // destination returns null here and the result is "Unknown".
            Object jmsDestionationAsObject = ReflectionUtils.invokeMethodOnObject(producerInvocationData.getInvocationObject(),
                    "getDestination", new Class[0], new Object[0]);
            
            if(jmsDestionationAsObject == null)
            {
                return "Unknown";
            }
            
            // Also caches the destination type in the invocation data as a side effect, which the
            // cached type checks later rely on.
            String destinationType = JMSHelper.getDestinationType(jmsDestionationAsObject, logger, producerInvocationData);
         
            // The final name is produced by JMSNameFormatter.checkTempDestAndReturn from the
            // invocation data, the destination and its type.
            return JMSNameFormatter.checkTempDestAndReturn(producerInvocationData, jmsDestionationAsObject, destinationType);
        }
        catch (Exception e)
        {
            // Logged only at debug level; callers such as shouldRunProducerTracers treat "Unknown"
            // as no name.
            logger.debug(module, "Could not get Destination Object using JMSProducer API  Exception: " + e + " Cause: " + e.getCause());
            return "Unknown";
        }
    }

    /**
     * Get queuemanager name and hostname
     */

    public static String getQueueManagerWithHostname(InvocationData invocationData, IModuleFeedbackChannel logger, String destinationType)
    {
        // Result is either "Unknown", the bare queue manager name, or "<type> in <manager> hosted
        // on <host>", e.g. "Queues in QM1 hosted on hostA".
        String queueManagerName = "Unknown";

        try
        {
            // With a cached name, the session substitution below is skipped and the host is looked
            // up on the invoked object itself.
            queueManagerName = (String) invocationData.get("QueueManager");
            Object jmsObject = invocationData.getInvocationObject();
            // if the QueueManager name is already available from cache then we use that value
            if (queueManagerName == null)
            {
                logger.debug(module, "Appending queue manager name for IBM MQ JMS classes ");
                // For the IBM MQ facade listener, use the session of the message passed as first argument
                if (jmsObject.getClass() != null
                        && jmsObject.getClass().getName().equals("com.ibm.mq.jms.MQMessageConsumer$FacadeMessageListener")
                        && invocationData.getInvocationParameterCount() > 0)
                {
                    // For that listener class the invoked object carries no queue manager
                    // property, so the session behind the message in parameter 0 is used instead
                    // when it can be read.
                    Object messageObject = invocationData.getInvocationParameterAsObject(0);
                    Object sessionObject = getMessageSessionObject(messageObject, agentFeedBackChannel);
                    if (sessionObject != null)
                    {
                        jmsObject = sessionObject;
                    }
                }
                // in case there is a valid mq jms connection/session object then get the resolved queue manager object from it
                if (jmsObject != null)
                {
                    queueManagerName = getJMSObjectProperty(jmsObject, "XMSC_WMQ_QUEUE_MANAGER");
                    if (queueManagerName != "" && queueManagerName != null)
                    {
                        // Only non-empty names are cached, so a failed lookup is retried on the
                        // next call for this invocation.
                        invocationData.put("QueueManager", queueManagerName);
                    }
                }
            }
            
            if(queueManagerName != null && jmsObject != null)
            {
                //get hostname information to be appended with queuemanager name
                String hostName = getQueueManagerHostName(invocationData, logger, jmsObject);
                // Falls back to the bare name when no host was found or the manager name is empty.
                if (hostName == "Unknown" || queueManagerName == "")
                {
                    return queueManagerName;
                }
                else
                {
                    queueManagerName = destinationType + " in " + queueManagerName + " hosted on " + hostName; // If hostname is available,then say queuemanager name and hostname in  backend
                }
            }

        }
        catch (Exception e)
        {
            // A null invocation object also ends here, because getClass is called on it above.
            logger.debug(module, "Could not get queue manager name  Exception: " + e + " Cause: " + e.getCause());
            return "Unknown";
        }
        return queueManagerName;
    }

    /**
     * Returns the cached host if present; otherwise reads the connection name list property from
     * the given object and caches a non-empty result.
     */
    private static String getQueueManagerHostName(InvocationData invocationData, IModuleFeedbackChannel logger, Object jmsMessageObject)
    {
        String hostName = (String) invocationData.get("Hostname");

        if (hostName == null)
        {
            try
            {
                hostName = getJMSObjectProperty(jmsMessageObject, "XMSC_WMQ_CONNECTION_NAME_LIST_INT");

                if (hostName != "" && hostName != null)
                {
                    invocationData.put("Hostname", hostName);
                }
            }
            catch (Exception e)
            {
                logger.debug(module, "Could not get queue manager host name  Exception: " + e + " Cause: " + e.getCause());
                // The failure value is not cached, so a later call for the same invocation tries
                // again.
                hostName = "Unknown";
            }
        }
        return hostName;
    }

    /*
     * Get the specified JMS property value for a JMS session or message.
     */
    protected static String getJMSObjectProperty(Object jmsObject, String xmsc_wmq_propertyConstant) throws Exception
    {
        Method mJmsReadablePropertyContextImpl_getStringProperty = null;
        String xmsc_wmq_propertyValue = "";

        if (jmsObject != null)
        {
            Class jmsObjectClass = jmsObject.getClass();

            if (mJmsReadablePropertyContextImpl_getStringProperty == null || !mJmsReadablePropertyContextImpl_getStringProperty.getClass().isInstance(jmsObjectClass))
            {
                xmsc_wmq_propertyValue = (String) ReflectionUtils.invokeMethodOnObject(jmsObject, "getStringProperty", new Class[] { String.class },
                        new Object[] { xmsc_wmq_propertyConstant });
            }

            // the connection name list has the form host(port); keep only the host
            if (xmsc_wmq_propertyValue != null && ("XMSC_WMQ_CONNECTION_NAME_LIST_INT".equals(xmsc_wmq_propertyConstant)))
            {
                xmsc_wmq_propertyValue = xmsc_wmq_propertyValue.substring(0, xmsc_wmq_propertyValue.indexOf("("));
            }

            // An empty queue manager property is retried once with the resolved queue manager
            // property, which is reported when the configured name is blank.
            if ((xmsc_wmq_propertyValue == null || xmsc_wmq_propertyValue.trim().length() == 0)
                    && ("XMSC_WMQ_QUEUE_MANAGER".equals(xmsc_wmq_propertyConstant)))
            {
                xmsc_wmq_propertyConstant = "XMSC_WMQ_RESOLVED_QUEUE_MANAGER";

                xmsc_wmq_propertyValue = (String) ReflectionUtils.invokeMethodOnObject(jmsObject, "getStringProperty", new Class[] { String.class },
                        new Object[] { xmsc_wmq_propertyConstant });
            }
        }

        // Null becomes "", and other values are trimmed, so callers can test emptiness without a
        // null check.
        return (xmsc_wmq_propertyValue == null) ? "" : xmsc_wmq_propertyValue.trim();
    }
    
    /**
     * Return the JMS session object of the particular jms session for Message Consumer
     * @param jmsTextMessageImpl the IBM MQ message implementation
     * @param logger the feedback channel
     * @return the session object, or null if it could not be obtained
     */
    public static Object getMessageSessionObject(Object jmsTextMessageImpl, IModuleFeedbackChannel logger) throws Exception
    {
        Object jmstheSession = null;

        Field fJmsMessageImpl_theSession = null;
        Class jmsMessageImplClass;

        try
        {
            if (jmsTextMessageImpl != null)
            {
                if (jmsTextMessageImpl.getClass() != null)
                {
                    // getDeclaredField only sees fields declared on the exact class, and the field
                    // lives on the superclass of the concrete message type, so deeper subclasses
                    // are not matched.
                    jmsMessageImplClass = jmsTextMessageImpl.getClass().getSuperclass();
                }
                else
                {
                    jmsMessageImplClass = jmsTextMessageImpl.getClass();
                }

                if (jmsMessageImplClass != null && jmsMessageImplClass.getName().equals("com.ibm.msg.client.jms.internal.JmsMessageImpl"))
                {

                    // The Field is a local, so this lookup and setAccessible run on every call.
                    if (fJmsMessageImpl_theSession == null)
                    {
                        fJmsMessageImpl_theSession = jmsMessageImplClass.getDeclaredField("theSession");
                        fJmsMessageImpl_theSession.setAccessible(true);
                    }
                    jmstheSession = fJmsMessageImpl_theSession.get(jmsTextMessageImpl);
                }
            }

        }
        catch (Exception e)
        {
            logger.debug(module, "Could not get JMS session object from message impl class");
        }

        return jmstheSession;
    }

    
    
    /**
     * Gets the properties specified in the JMS message using the JMS
     * getObjectProperty using JMS API
     * @param jmsMessage the JMS message
     * @param logger the feedback channel
     * @return the property names mapped to their values
     */
    public static Map getMessageProperties(Object jmsMessage, IModuleFeedbackChannel logger)
    {
        // Collects every property name from getPropertyNames with its getObjectProperty value into
        // a new map; a null message or failed call returns the entries gathered so far, possibly
        // none.
        Enumeration propertyNames = null;
        Object propertyName = null;
        Object propertyValueAsObject = null;
        Map properties = new HashMap();
        try
        {
            propertyNames = (Enumeration) ReflectionUtils.invokeMethodOnObject(jmsMessage, "getPropertyNames", new Class[] { }, new Object[0] );
            while (propertyNames.hasMoreElements())
            {
                propertyName = propertyNames.nextElement();
                propertyValueAsObject = ReflectionUtils.invokeMethodOnObject(jmsMessage, "getObjectProperty", new Class[] { String.class }, new Object[] { propertyName });
                
                properties.put(propertyName, propertyValueAsObject);
            }
            return properties;
        }
        catch (Exception e)
        {
            logger.debug(module, "Could not get JMS message properties using the JMS API: getObjectProperty() ");
        }
        return properties;
    }
    
    /**
     * In JMS a received message's properties are read-only until clearProperties is called, so
     * this pairs with getMessageProperties and restoreProperties to rewrite them; failures are
     * only logged.
     */
    public static void clearProperties(Object jmsMessage, IModuleFeedbackChannel logger)
    {
        try
        {
            ReflectionUtils.invokeMethodOnObject(jmsMessage, "clearProperties", new Class[] { }, new Object[0] );
        }
        catch (Exception e)
        {
            logger.debug(module, "Could not clear message properties using the JMS API: clearProperties() ");
        }
    }
    

    /**
     * Sets the properties stored in the Map back into the JMS message
     * using the JMS API: setObjectProperty
     * @param jmsMessage the JMS message
     * @param properties the property names mapped to their values
     * @param logger the feedback channel
     */
    public static void restoreProperties(Object jmsMessage, Map properties, IModuleFeedbackChannel logger)
    {
        Iterator iterator = properties.keySet().iterator();
        Object key = null;
        Object value = null;
        while (iterator.hasNext())
        {
            key = iterator.next();
            value = properties.get(key);
            Class[] paramTypes = { String.class, Object.class };
            // Keys are cast to String, matching the property names that getMessageProperties
            // stores.
            Object[] paramvalues = { (String) key, value };
            try
            {
                ReflectionUtils.invokeMethodOnObject(jmsMessage, "setObjectProperty", paramTypes, paramvalues );
            }
            catch (Exception e)
            {
                logger.debug(module, "Could not restore message properties on the JMS message object: ");
            }
        }
        
    }
}
