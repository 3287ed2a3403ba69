/*
 * Builds JMS metric names by replacing the two placeholders in a template with the destination
 * type and the destination name, both read from the invocation data. INameFormatter_format reuses
 * a per-thread StringBuilder and resolves a placeholder only when it appears in the template. If
 * formatting fails or no template is given, the name falls back to "probe class|probe method".
 * checkTempDestAndReturn caches the resolved name in the invocation data under
 * "Jms.Destination.Key". A single static PatternMatcherHandler controls the temporary-destination
 * check and the pattern test, and IBM MQ client probes get extra queue manager handling.
 */
package com.dorratra.introscope.agent.trace.backend.jms.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.jms.helper.JMSHelper;
import com.dorratra.introscope.agent.trace.backend.jms.helper.PatternMatcherHandler;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Custom name formatter which Substitutes Destination Name in metric names
 */
public class JMSNameFormatter implements INameFormatter, BackendProtocolsConstants{
  /**
   * Each placeholder's array index equals PLACEHOLDER_DESTINATION_TYPE or
   * PLACEHOLDER_DESTINATION_NAME, and the switch in INameFormatter_format depends on that match.
   */
  public static final String PLACEHOLDERS[] =
  {
    "{jmsdestinationtype}", "{destinationname}"
  };
  public static final int PLACEHOLDER_DESTINATION_TYPE = 0;
  public static final int PLACEHOLDER_DESTINATION_NAME = 1;

   /**
    * Static but reassigned by every constructor, so all instances and the static helpers log
    * through the channel of the most recently built formatter.
    */
   protected static IModuleFeedbackChannel feedback;
   private static final AtomicReference<PatternMatcherHandler> patternMatcherHandlerHolder = new AtomicReference<PatternMatcherHandler>();
   private static final Module ModuleName = new Module("JMSNameFormatter");
  /**
   * The get() check skips building a handler once one is set, and compareAndSet keeps only the
   * first handler if two constructors race.
   */
  private static void setDestinationNamePatternSettings(IAgent agent) {
    if (patternMatcherHandlerHolder.get() == null) {
      patternMatcherHandlerHolder.compareAndSet(null, new PatternMatcherHandler(agent));
    }
  }
  public JMSNameFormatter(IAgent agent )
  {
    
    feedback = agent.IAgent_getModuleFeedback();
   // the shared pattern settings are created once, by the first formatter
   setDestinationNamePatternSettings(agent);
  }
  
    
  /**
   * One builder per thread, reused across calls without locking; each call overwrites its whole
   * content before use.
   */
  private static ThreadLocal NameFormatterBuilder = new ThreadLocal()
    { protected Object initialValue() { return new StringBuilder(); } };
  /**
   * value returned by this method will be used as metric name
   * @param metricWithPlaceholders
   * @param invocationData
   * @return the metric name with its placeholders resolved
   */
  public String INameFormatter_format( String metricWithPlaceholders, InvocationData invocationData)
  { 
    
    String metricName = null;
    if(metricWithPlaceholders != null)
    {
    
      try
      {
        StringBuilder metricBldr = (StringBuilder) NameFormatterBuilder.get();
        // Replacing the full range clears any text left from the previous call on this thread.
        metricBldr.replace(0, metricBldr.length(),  metricWithPlaceholders);
        for (int idx = 0; idx < PLACEHOLDERS.length; idx++)
        {
          // Absent placeholders are skipped, so the destination is only looked up when the
          // template needs it.
          int found = metricBldr.indexOf(PLACEHOLDERS[idx]);
          if (found >= 0)
          {
            switch (idx)
            {
              case PLACEHOLDER_DESTINATION_TYPE :
                String destType = resolveDestinationType(invocationData);
                // If the resolved value is null, replaceAll leaves the placeholder text in the
                // name.
                metricBldr = replaceAll(metricBldr, PLACEHOLDERS[idx], destType);
                break;
              case PLACEHOLDER_DESTINATION_NAME :
                String destName = resolveDestinationName(invocationData);
                metricBldr = replaceAll(metricBldr, PLACEHOLDERS[idx], destName);
                break;
              // Unreachable while PLACEHOLDERS holds two entries, since idx is only ever 0 or 1.
              default :
                feedback.warn(JMSHelper.module, "An unknown name formatter placeholder requested:" +idx);
            }
          }
        }
  
        metricName= metricBldr.toString();
      } catch (ThreadDeath td)
      {
        throw td;
      } catch (Throwable t)
      {
          try
          {
              feedback.error("An error occurred formatting jms client metric name" + t.getMessage());
              feedback.verbose(t);
          } catch (ThreadDeath td)
          {
              throw td;
          } catch (Throwable t2)
          {
              //ignore exceptions from feedback
          }
      }
    }//we've got the metricWithPlaceholders
    // Also reached when the template is null; for probe class "com.x.Sender" and method "send" the
    // result is "com.x.Sender|send".
    if(metricName == null)
    {
      ProbeIdentification probeIdentification = invocationData.getProbeInformation()
          .getProbeIdentification();
      metricName = probeIdentification.getProbeClassName() + "|"
          + probeIdentification.getProbeMethodName();
      feedback.debug("JMS Name Formatter returned null. So, using the default resource name : "+ metricName);
        
      
     
    } 
   return metricName;
  }
   /**
    * Searching resumes after the inserted text, so a replacement that contains the placeholder is
    * not replaced again and the loop ends. For example, "a{destinationname}b{destinationname}"
    * with "Q1" becomes "aQ1bQ1". A null builder or replacement returns the builder unchanged.
    */
   protected StringBuilder replaceAll(StringBuilder builder, String from, String to)
   {
       if(builder != null && to != null )
       {
         int index = builder.indexOf(from);
         while (index != -1)
         {
             builder.replace(index, index + from.length(), to);
             index += to.length(); // Move to the end of the replacement
             index = builder.indexOf(from, index);
         }
       }
       return builder;
   }
   /**
    * A cached name wins. Otherwise the name comes from the destination object, or is "Unknown"
    * when there is none.
    */
   protected String resolveDestinationName(InvocationData data)
   {
    String destName="";
    String cachedDestKey = (String) data.get("Jms.Destination.Key");
    String destinationType = (String) data.get("jms.destination.type");
    
    if(cachedDestKey == null)
    {
      Object jmsDestination = getJMSDestination(data);
      if(jmsDestination != null)
      {
          destName = checkTempDestAndReturn(data, jmsDestination, destinationType);
      }
      else
      {
        destName = "Unknown";
      }
    }
    else
    {
      destName = cachedDestKey;
    }
    
    boolean isMessageIBMMQSpecific = false; 
    if (data != null ) {
        ProbeIdentification pi = null;
        if (data.getProbeInformation() != null) {
          pi = data.getProbeInformation().getProbeIdentification();
        }
        String className = null; 
        if (pi != null) {
            className = pi.getProbeClassName();
        }
        if (className != null) {
        	// IBM MQ client calls are recognised only by a substring of the probe class name.
        	if (className.contains("com.ibm.mq.jms") || className.contains("com.ibm.msg.client.jms.internal")) {
        		isMessageIBMMQSpecific = true;
        	}
        }
    }
    // Only a real name, not "Unknown", goes through the queue manager step.
    if (isMessageIBMMQSpecific && destName != null && !destName.equals("Unknown")) {
        destName = getAndAppendQueueManagerNameToDestination(data, destName, destinationType);
    }
    return destName;
  }
   
   /**
    * Returns the destination with the "queue_" or "topic_" prefix and every "/" removed, but only
    * when the queue manager lookup gives a name other than "Unknown". For example,
    * "queue_///ORDERS" becomes "ORDERS". In every other case the name is returned unchanged.
    */
   protected String getAndAppendQueueManagerNameToDestination(InvocationData data, String destinationObjectName, final String destinationType) {
	   String destinationName = destinationObjectName;
	   String qmName = JMSHelper.getQueueManagerWithHostname(data, feedback, destinationType);
       if (destinationObjectName != null &&  qmName != null && !qmName.equals ("Unknown") ) {
            if (destinationType.equals("Queues")) {
            	destinationName = destinationObjectName != null ? destinationObjectName.replace("queue_",  "").replaceAll("/", "") : destinationObjectName;
            } else if (destinationType.equals("Topics")) {
            	destinationName = destinationObjectName != null ? destinationObjectName.replace("topic_",  "").replaceAll("/", "") : destinationObjectName;
            }
       }
       return destinationName;
   }
   
   /**
    * Static, so it reads the shared handler and feedback channel rather than instance state. The
    * result is "Temporary Queues" or "Temporary Topics" for a temporary destination, otherwise the
    * queue or topic name with separator characters substituted.
    */
   public static String checkTempDestAndReturn(InvocationData data, Object jmsDestination, String destinationType)
   {
     boolean hasTempDestination = false;
     boolean isQueue = false;
     boolean isTopic = false;
     String destinationName = "Unknown";
     
     if("Queues".equals(destinationType))
     {
       isQueue = true;
     } else if("Topics".equals(destinationType))
     {
       isTopic = true;
     }

     // With no handler yet, the instanceof check for temporary destinations is always performed.
     boolean perform = true;
     PatternMatcherHandler patternHandler = patternMatcherHandlerHolder.get();
     if(patternHandler != null)
     {
       perform =  patternHandler.shouldPerformInstanceofCheckForTempDest(); 
     }
     
    // A temporary destination whose type is neither "Queues" nor "Topics" keeps the name
    // "Unknown".
    if(perform && JMSHelper.isTempDestination(jmsDestination, feedback))
    { 
      JMSHelper.debug(ModuleName, "The destination being used is an instance of TemporaryQueue/TemporaryTopic");
      if(isQueue)
      {
        destinationName = "Temporary Queues";
      } else if(isTopic)
      {
        destinationName = "Temporary Topics";
      }
      hasTempDestination = true;
    }
    else if(isQueue)
    {
      destinationName = JMSHelper.substituteMetricSeparatorChars(JMSHelper.getQueueName(jmsDestination, feedback));
    } else if(isTopic)
    {
      destinationName = JMSHelper.substituteMetricSeparatorChars(JMSHelper.getTopicName(jmsDestination, feedback));
    }
     // Names that match the configured pattern are replaced by the same fixed temporary name, so
     // every match reports under one metric segment.
     if(!hasTempDestination && !destinationName.equals("Unknown"))
     {
      if(matchesPattern(destinationName))
       {
         if(isQueue)
         {
           destinationName = "Temporary Queues";         
         }
        else if(isTopic)
        {
           destinationName = "Temporary Topics";
        }
       }
     }
    // Cached even when "Unknown", so later resolveDestinationName calls in this invocation skip
    // the destination lookup.
    data.put("Jms.Destination.Key", destinationName);
    return destinationName;
   }
   
    /**
    * Returns true if pattern matcher handler exists and the value matches given pattern
    * else returns false
    *
    * @param s
    * @return boolean
    */
   static private boolean matchesPattern(String s) {
     PatternMatcherHandler handler = patternMatcherHandlerHolder.get();
     if (handler != null) {
       return handler.matches(s);
     }
     return false;
   }      
   protected Object getJMSDestination(InvocationData data)
   {
      Object jmsDestination = null;     
      jmsDestination = JMSHelper.getDestination(data, feedback);
      return jmsDestination;
   }
   
   /**
    * For non-MQ probes, a type already stored in the invocation data is returned as is. Otherwise
    * the type is looked up from the destination, and for MQ probes a known type is passed through
    * the queue manager lookup.
    */
   protected String resolveDestinationType(InvocationData data)
   {
    // the destination type may already have been stored at probe level
    String destType = (String) data.get("jms.destination.type");
    
    boolean isMessageIBMMQSpecific = false; 
    if (data != null ) {
        ProbeIdentification pi = null;
        if (data.getProbeInformation() != null) {
          pi = data.getProbeInformation().getProbeIdentification();
        }
        String className = null; 
        if (pi != null) {
            className = pi.getProbeClassName();
        }
        if (className != null) {
        	if (className.contains("com.ibm.mq.jms") || className.contains("com.ibm.msg.client.jms.internal")) {
        		isMessageIBMMQSpecific = true;
        	}
        }
    }
    if (!isMessageIBMMQSpecific && destType != null) {
        return destType;
    }
    
    if(destType == null)
    { 
      destType = "Unknown"; 
 
      Object jmsDestination = getJMSDestination(data);
      destType = JMSHelper.getDestinationType(jmsDestination, feedback, data);
    }
    if (isMessageIBMMQSpecific && destType != null && !destType.equals("Unknown")) {
        // For MQ probes the returned value is whatever getQueueManagerWithHostname yields for this
        // type, not the plain type.
        destType = JMSHelper.getQueueManagerWithHostname(data, feedback, destType);
    }
    return destType;
   }
  
 
 
}
