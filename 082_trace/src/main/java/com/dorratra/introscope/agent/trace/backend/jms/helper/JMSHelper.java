/*
 * Static helpers that JMS tracers use to find a message's destination, classify it as a queue,
 * topic or temporary destination, read its name and decide whether producer or receiver tracing
 * should go ahead. Destinations are handled only by reflection: JMS interfaces are loaded through
 * the destination's own class loader, and methods such as getQueueName are invoked by name. The
 * costlier answers are cached on the InvocationData under string keys, so repeat calls for the
 * same invocation return the first result. A weak identity map and a feedback channel are set up
 * when the class loads, and the methods that use them need the agent to have been available at
 * that time.
 */
package com.dorratra.introscope.agent.trace.backend.jms.helper;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.backend.jms.nameformatter.JMSNameFormatter;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.adt.IWeakIdentityMap;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

public class JMSHelper {
	public static final Module module = new Module("JMSHelper");
	private static final char UNDERSCORE_CHAR = '_';
	/**
	 * Maps each consumer or producer object, matched by identity, to the destination recorded for
	 * it. It comes from the agent's concurrent map factory under the name
	 * jmsConsumerToDestination.
	 */
	private static IWeakIdentityMap consumersOrProducersInfo = null;
	/**
	 * These interface classes are loaded on the first call with a non-null destination, using that
	 * destination's class loader. Later calls reuse the loaded class whatever loader their
	 * destination comes from.
	 */
	private static Class jmsQueueClass=null;
	private static Class jmsTopicClass=null;
	private static Class jmsTemporaryQueueClass=null;
	private static Class jmsTemporaryTopicClass=null;
	private static Class jmsDestinationClass=null;
	/**
	 * Used by the debug, info and error wrappers below.
	 */
	private static volatile IModuleFeedbackChannel agentFeedBackChannel;


	static {
		// Runs once when the class loads. If AgentShim throws AgentNotAvailableException, the
		// feedback channel and the map both stay null.
		IAgent agent = null;
		try {
			agent = AgentShim.getAgent();
			agentFeedBackChannel = agent.IAgent_getModuleFeedback();
			consumersOrProducersInfo = agent.IAgent_getConcurrentMapFactory().getConcurrentCappedWeakIdentityMap("jmsConsumerToDestination");
		} catch (AgentNotAvailableException e) {
			// can be ignored
		}
	}

	/**
	 * Records the destination a consumer or producer works with, so that
	 * getDestinationInfoFromSession can find it later from the same object.
	 */
	public static void populateConsumerOrProducerDetails(Object  msgConsumerOrProducer,Object jmsDestination)
	{
		consumersOrProducersInfo.putWeak(msgConsumerOrProducer,jmsDestination);
	}
	
	/**
	 * shouldRunProducerTracers and shouldRunFinishTraceOnSyncReceiver treat a non-null result as a
	 * known destination for the object.
	 */
	public static Object getDestinationInfoFromSession(Object msgConsumerOrProducer)
	{
		return 	consumersOrProducersInfo.getWeak(msgConsumerOrProducer);
	}
	
	/**
	 * Takes invocation parameter 0 to be the JMS message and calls its getJMSDestination method by
	 * reflection. Any exception is logged and gives null.
	 */
	public static Object getDestination(InvocationData data, IModuleFeedbackChannel logger)
	{
		Object dest=null;
		try{
			dest = ReflectionUtils.invokeMethodOnObject(data.getInvocationParameterAsObject(0), "getJMSDestination", new Class[]{}, new Object[]{});
		}
		catch (Exception e) {
			logger.error(JMSHelper.module,"Could not get Destination Object " + " Exception: " + e + " Cause: " + e.getCause());
			dest=null;		
		}
		return dest;
	}
	

	/**
	 * True only when the class of dest implements javax.jms.Queue. A null dest, or an interface
	 * that cannot be loaded, gives false.
	 */
	public static boolean isQueue(Object dest, IModuleFeedbackChannel logger)
	{
		boolean result=false;
		if (dest!=null){
			try {
				if(jmsQueueClass == null) {
					// Passing true initializes the class, and the destination's loader makes the
					// interface the application sees the one that is loaded.
					jmsQueueClass= Class.forName("javax.jms.Queue", true,dest.getClass().getClassLoader());
				}
				result = 
					jmsQueueClass.isAssignableFrom(dest.getClass());
			} catch (ClassNotFoundException e) {
				logger.error(JMSHelper.module,"Could not get Class information for Queue " + " Exception: " + e + " Cause: " + e.getCause());
			}
		}
		return result;

	}

	/**
	 * Asks the destination itself through its isQueue and isTopic methods and returns "Queues",
	 * "Topics" or "Unknown". The inner catch logs exceptions, including a null Boolean result
	 * failing on unboxing. The outer catch drops any other Throwable, so an error here never
	 * leaves this method.
	 */
	private static String getWeblogicDestinationType(Object dest, IModuleFeedbackChannel logger) {
		String destinationType="Unknown";
		try{
			try{
				boolean isQueue= ((Boolean)ReflectionUtils.invokeMethodOnObject(dest, "isQueue", new Class[]{}, new Object[]{})).booleanValue();
				if(isQueue){//WL Destination is a Queue
					destinationType="Queues";
				}
				else{//WL Destination is not a queue, so check if it is a Topic , If it is not Topic also, set the destination to Unknown
					boolean isTopic= ((Boolean)ReflectionUtils.invokeMethodOnObject(dest, "isTopic", new Class[]{}, new Object[]{})).booleanValue();
					if(isTopic){//WL Destination is a Topic
						destinationType="Topics";
					}
				}
			}
			catch (Exception e) {
				logger.error("Failed to find if destination being used is a Weblogic Queue");
			}
		}
		catch(Throwable ex1){
		}
		return destinationType;
	}

	/**
	 * Same check as isQueue, against javax.jms.Topic.
	 */
	public static boolean isTopic(Object dest, IModuleFeedbackChannel logger)
	{
		boolean result=false;
		if (dest!=null){
			try {
				if(jmsTopicClass == null) {
					jmsTopicClass = Class.forName("javax.jms.Topic", true,dest.getClass().getClassLoader());
				}
				result = 	jmsTopicClass.isAssignableFrom(dest.getClass());
			} catch (ClassNotFoundException e) {
				logger.error(JMSHelper.module,"Could not get Class information for Queue " + " Exception: " + e + " Cause: " + e.getCause());
			}
		}
		
		return result;

	}
	
	/**
	 * Returns "Unknown Queue" when queue is null or the reflective call fails. If getQueueName
	 * itself returns null, the result is null.
	 */
	public static String getQueueName(Object queue, IModuleFeedbackChannel logger)
	{
		String queueName = "Unknown Queue";
		if (queue != null)
		{
			try 
			{
				queueName= (String)ReflectionUtils.invokeMethodOnObject(queue, "getQueueName", new Class[]{}, new Object[]{});
				queueName=stripQueryFromName(queueName);
			} 
			catch (Exception e) 
			{
				logger.error(JMSHelper.module,"Unable to get Queue Name " + " Exception: " + e + " Cause: " + e.getCause());
			}
		}
		return queueName;
	}

	/**
	 * Same as getQueueName, using getTopicName and the default "Unknown Topic".
	 */
	public static String getTopicName(Object topic, IModuleFeedbackChannel logger)
	{
		String topicName = "Unknown Topic";
		if (topic != null)
		{
			try 
			{
				topicName= (String)ReflectionUtils.invokeMethodOnObject(topic, "getTopicName", new Class[]{}, new Object[]{});
				topicName=stripQueryFromName(topicName);
			} 
			catch (Exception e) 
			{
				logger.error(JMSHelper.module,"Unable to get Topic Name " + " Exception: " + e + " Cause: " + e.getCause());
			}
		}
		return topicName;
	}
	
	/**
	 * Removes the query part, starting at the first '?', from the name.
	 * 
	 * @param name
	 * @return the name without the query part, or null if name is null
	 */
	private static String stripQueryFromName(String name) {
		if (name == null)
			return null;
		// strip the parameters.
		int questionIndex = name.indexOf('?');
		// For example, "orders?persistent=true" becomes "orders", and "a?b?c" becomes "a".
		if (questionIndex != -1) {
			name = name.substring(0, questionIndex);
		}
		return name;
	}
	

	/**
	 * True when dest implements javax.jms.Destination. getDestination and
	 * isJMSDestinationPassedAsFirstArg use it to recognise destination objects.
	 */
	public static boolean isDestination(Object dest, IModuleFeedbackChannel logger)
	{
		boolean result=false;
		if (dest!=null){
			try {
				if(jmsDestinationClass == null) {
					jmsDestinationClass= Class.forName("javax.jms.Destination", true,dest.getClass().getClassLoader());
				}
				result = 
					jmsDestinationClass.isAssignableFrom(dest.getClass());
			} catch (ClassNotFoundException e) {
				logger.error(JMSHelper.module,"Could not get Class information for destination " + " Exception: " + e + " Cause: " + e.getCause());
			}
		}
		return result;

	}
	
	/**
	 * A type already cached under "jms.destination.type" is returned even if a different
	 * destination is passed. Class names that contain "weblogic" are classified by the
	 * destination's own methods before the interface checks run. destination must not be null when
	 * nothing is cached, because isWeblogicDestination calls getClass on it.
	 */
	public static String getDestinationType(Object destination,IModuleFeedbackChannel feedback, InvocationData data) {
		String destinationType=(String) data.get("jms.destination.type");
		if(destinationType!=null){
			return destinationType;
		}
		destinationType="Unknown";
		
		if(isWeblogicDestination(destination)){
			destinationType=getWeblogicDestinationType(destination, feedback);
		}
		else if (JMSHelper.isQueue(destination,feedback))
		{
			destinationType="Queues";	
		}
		else if (JMSHelper.isTopic(destination,feedback))
		{
			destinationType="Topics";
		}
		// "Unknown" is cached as well, so a failed classification is not tried again for this
		// invocation.
		data.put("jms.destination.type",destinationType);
		return destinationType;
	}

	private static boolean isWeblogicDestination(Object destination) {
		// A case-sensitive search for the text anywhere in the fully qualified class name.
		if(destination.getClass().getName().indexOf("weblogic")!=-1){
			return true;
		}
		return false;
	}

	/**
	 * metric must not be null. For example, "a:b|c" becomes "a_b_c".
	 */
	public static String substituteMetricSeparatorChars(String metric)
	{
		String newMetric = null;
		newMetric = metric.replace(':',UNDERSCORE_CHAR);
		newMetric = newMetric.replace('|',UNDERSCORE_CHAR);
		return newMetric;
	}

	/**
	 * True when dest implements javax.jms.TemporaryQueue. A null dest gives false.
	 */
	public static boolean isTempQueue(Object dest,IModuleFeedbackChannel logger) {
		boolean result=false;
		if (dest!=null){
			try {
				if(jmsTemporaryQueueClass == null) {
					jmsTemporaryQueueClass= Class.forName("javax.jms.TemporaryQueue", true,dest.getClass().getClassLoader());
				}
				result = 
					jmsTemporaryQueueClass.isAssignableFrom(dest.getClass());
			} catch (ClassNotFoundException e) {
				logger.error(JMSHelper.module,"Could not get Class information for destination " + " Exception: " + e + " Cause: " + e.getCause());
			}
		}
		return result;

	}

	/**
	 * True when dest implements javax.jms.TemporaryTopic. A null dest gives false.
	 */
	public static boolean isTempTopic(Object dest,IModuleFeedbackChannel logger) {
		boolean result=false;
		if (dest!=null){
			try {
				if(jmsTemporaryTopicClass == null) {
					jmsTemporaryTopicClass= Class.forName("javax.jms.TemporaryTopic", true,dest.getClass().getClassLoader());
				}
				result = 
					jmsTemporaryTopicClass.isAssignableFrom(dest.getClass());
			} catch (ClassNotFoundException e) {
				logger.error(JMSHelper.module,"Could not get Class information for destination " + " Exception: " + e + " Cause: " + e.getCause());
			}
		}
		return result;

		
	}
	
	public static boolean isTempDestination(Object dest,IModuleFeedbackChannel logger) {
		
		// The check stops at the first match, so the TemporaryTopic check runs only when the
		// TemporaryQueue check fails.
		if(isTempQueue(dest, logger)|| isTempTopic(dest, logger)){
			return true;
		}
		return false;

		
	}

	
	public static boolean isJMSDestinationPassedAsFirstArg(InvocationData data, IModuleFeedbackChannel logger)
	{
		// Only a cached TRUE returns early. A cached FALSE leads to the parameter being checked
		// again on every call.
		Boolean isDestinationFirstArg = (Boolean) data.get("jms.dest.passed.as.first.arg");
		if(isDestinationFirstArg!=null && isDestinationFirstArg){
			return true;
		}
		
		Object dest = data.getInvocationParameterAsObject(0);
		boolean isDestination=JMSHelper.isDestination(dest, logger);
		
		data.put("jms.dest.passed.as.first.arg", isDestination? Boolean.TRUE:Boolean.FALSE);
		return isDestination;
	}
	
	/**
	 * Calls getJMSRedelivered on the message by reflection. Any failure, including a null result,
	 * is logged and gives false.
	 */
	public static boolean isMessageRedeliverySet(Object jmsMsgObject,IModuleFeedbackChannel logger, InvocationData data)
	{
		try {
			Boolean msgReDelivered= (Boolean)ReflectionUtils.invokeMethodOnObject(jmsMsgObject, "getJMSRedelivered", new Class[]{}, new Object[]{});
			return msgReDelivered.booleanValue();
		} 
		catch (Exception e) 
		{
			logger.error(JMSHelper.module,"Could not check for msgRedelivery property in the msg  Object " + " Exception: " + e + " Cause: " + e.getCause());
		}
		return false;
	}
	
	/**
	 * The result is cached under "should run". It is true if the producer's getDestination yields
	 * a name other than "Unknown", or a destination is recorded for the invocation object, or
	 * parameter 0 is a Destination.
	 */
	public static boolean shouldRunProducerTracers(InvocationData data, IModuleFeedbackChannel feedback){
		Boolean shouldRun = (Boolean) data.get("should run");
		if(shouldRun!=null){
			return shouldRun;
		}
		
		String destinationNameUsingProducerAPI = getDestinationNameUsingProducerAPI(data, feedback);
		// The three checks stop at the first true one, so the later checks, and what they cache,
		// run only when the earlier ones fail.
		shouldRun=(destinationNameUsingProducerAPI!=null && !"Unknown".equals(destinationNameUsingProducerAPI))||
					getDestinationInfoFromSession(data.getInvocationObject())!=null|| isJMSDestinationPassedAsFirstArg(data, feedback);
		data.put("should run", shouldRun);
		return shouldRun;
	}
	
	/**
	 * Decide if the finishTrace() should be run on the sync receiver. The result is cached on the invocation data.
	 * 
	 * @param invocationData
	 * @return true if a return value exists and a destination is known for the invocation object
	 */
	public static boolean shouldRunFinishTraceOnSyncReceiver(InvocationData invocationData) {
		Boolean shouldRun = (Boolean) invocationData.get("jms.receiver.tracer.should.finish");
		if (shouldRun != null) {
			return shouldRun;
		}
		// A null return value gives false, whatever is recorded for the receiver.
		shouldRun = invocationData.getInvocationReturnValueAsObject() != null && getDestinationInfoFromSession(invocationData.getInvocationObject()) != null;
		invocationData.put("jms.receiver.tracer.should.finish", shouldRun);
		return shouldRun;
	}
	
	/**
	 * Only reads the cache, so this is false until getDestinationType has stored "Topics" for this
	 * invocation.
	 */
	public static boolean isCachedDestTypeATopic(InvocationData data) {
		String destType = (String) data.get("jms.destination.type");
		if (destType != null && destType.equals("Topics")){
			return true;
		}
		return false;
	}
	
	/**
	 * Only reads the cache, so this is false until getDestinationType has stored "Queues" for this
	 * invocation.
	 */
	public static boolean isCachedDestTypeAQueue(InvocationData data) {
		String destType = (String) data.get("jms.destination.type");
		if (destType != null && destType.equals("Queues")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns "Unknown" when "Jms.Destination.Key" is not set. This class only reads that key.
	 */
	public static String getCachedDestinationName(InvocationData data) {
		String destinationName = (String) data.get("Jms.Destination.Key");
		if (destinationName != null) {
			return destinationName;
		}
		return "Unknown";
	}
	
	/**
	 * Checks if the trace stack holds no real (non-dummy) elements other than the given data.
	 * The result is cached on the invocation data.
	 * 
	 * @param data
	 * @return true if no other real element is on the stack
	 */
	public static boolean isStackEmpty(InvocationData data) {
		
		Boolean result = (Boolean) data.get("jms.perinterval.is.stack.empty.key");
		if (result != null) {
			return result;
		}
		
		IStackElement root = VirtualStack.getTransactionCache().getRoot();
		// No root, or this data as the root, means nothing else is being traced on the current
		// transaction.
		if (root == null || root == data) {
			data.put("jms.perinterval.is.stack.empty.key", true);
			return true;
		}
		
		IStackElement top = VirtualStack.peek();
		// When data is on top, the walk starts at its parent, so this invocation does not count
		// against itself.
		IStackElement cur = (top == data ? top.getParent(): top);
		
		boolean isStackNotEmpty = false;
		// stack is not empty if a non-dummy element is found on the stack
		while (cur != null) {
			// For example, a stack holding only a dummy element with data above it ends with cur
			// null, so the result is TRUE.
			if (!(cur instanceof VirtualStack.DummyVirtualElement) && cur != data) {
				isStackNotEmpty = true; // found an real element on the stack, don't count our current element
				break;
			}
			cur = cur.getParent();
		}
		result = isStackNotEmpty ? Boolean.FALSE : Boolean.TRUE;
		data.put("jms.perinterval.is.stack.empty.key", result);
		return result;
		
	}

	/*
	 * Wrapper methods on the JMS Helper to log error/info/debug/ agent feedback messages on the agent side
	 */
	public static void debug(Module moduleName, String debugMsg){
		// The call is skipped when debug output is disabled.
		if(agentFeedBackChannel.isDebugEnabled()){
			agentFeedBackChannel.debug(moduleName, debugMsg);
		}
	}
	
	public static void info(Module moduleName, String msg){
		agentFeedBackChannel.info(moduleName, msg);
	}
	
	public static void error(Module moduleName, String msg){
		agentFeedBackChannel.error(moduleName, msg);
	}
	
	/**
	 * Returns a name cached under "Jms.Destination.Key" if one is there. Otherwise it calls
	 * getDestination on the producer by reflection, stores the destination type on the invocation
	 * through getDestinationType, and lets JMSNameFormatter build the name. Exceptions are logged
	 * at debug level and give "Unknown".
	 */
	public static String getDestinationNameUsingProducerAPI(InvocationData producerInvocationData, IModuleFeedbackChannel logger)
	{
		try
		{
			String destinationName = (String) producerInvocationData.get("Jms.Destination.Key");
			if (destinationName != null) {
				return destinationName;
			}
			
			Object jmsDestionationAsObject = ReflectionUtils.invokeMethodOnObject(producerInvocationData.getInvocationObject(), "getDestination", new Class[] {}, new Object[] {});
			if (jmsDestionationAsObject == null) {
				return "Unknown";
			}
			
			String destinationType = getDestinationType(jmsDestionationAsObject, logger, producerInvocationData);
			return JMSNameFormatter.checkTempDestAndReturn(producerInvocationData, jmsDestionationAsObject, destinationType);
		}
		catch(Exception e)
		{
			logger.debug(module,"Could not get Destination Object using JMSProducer API " + " Exception: " + e + " Cause: " + e.getCause());
		}
		return "Unknown";
	}
}
