package com.dorratra.introscope.agent.trace.backend.jms.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.backend.jms.helper.JMSHelper;
import com.dorratra.introscope.agent.trace.backend.jms.helper.PatternMatcherHandler;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Expands the {jmsdestinationtype} and {destinationname} placeholders of a metric name for a JMS
 * call. Subclasses only choose where the destination object comes from, by overriding
 * getJMSDestination.
 */
public class JMSNameFormatter implements INameFormatter, BackendProtocolsConstants {

  /**
   * Positions in this array must match the PLACEHOLDER_* constants, because the format switch
   * dispatches on the array index.
   */
  public static final String[] PLACEHOLDERS = {"{jmsdestinationtype}", "{destinationname}"};
  public static final int PLACEHOLDER_DESTINATION_TYPE = 0;
  public static final int PLACEHOLDER_DESTINATION_NAME = 1;

  /**
   * This field is static, so each new formatter replaces the channel that every formatter and the
   * static checkTempDestAndReturn log to.
   */
  protected static IModuleFeedbackChannel feedback;
  private static final AtomicReference<PatternMatcherHandler> patternMatcherHandlerHolder = new AtomicReference<PatternMatcherHandler>();

  private static final Module ModuleName = new Module("JMSNameFormatter");
  /**
   * Each thread gets one builder that is reused on every call. The result is returned through
   * toString, so reusing the builder does not change strings already returned.
   */
  private static ThreadLocal NameFormatterBuilder = new ThreadLocal() {
    protected Object initialValue() {
      return new StringBuilder();
    }
  };

  private static void setDestinationNamePatternSettings(IAgent agent) {
    // Only the first handler installed is kept. compareAndSet stops a concurrent constructor from
    // replacing it, and the pattern settings of later agents are ignored.
    if(patternMatcherHandlerHolder.get() == null) {
      patternMatcherHandlerHolder.compareAndSet(null, new PatternMatcherHandler(agent));
    }
  }
  
  public JMSNameFormatter(IAgent agent) {
    feedback = agent.IAgent_getModuleFeedback();
    setDestinationNamePatternSettings(agent);
  }

  /**
   * This formatter is based on the generic {<key>} style running placeholder substitute. Supported placeholders are:
   *   <ul><li><b>{destinationname}</b>: name of the destination being send the message</li>
   *   <li><b>{jmsdestinationtype}</b>: type of the message destination (Queue, Topic)</li>
   *   </ul>
   *   It iterates through the supported keysin order.
   *   The following loop:
   *  <ul><li>gets the <i>index</i> of the current key. </li>
   *  <li>if <i>index</i> is non-negative, then calls the appropriate <i>replaceAll</i> method passed on the key</li>
   *  </ul>
   *  @param a_formatStr
   *  @return a formatted String
*/
  
  public String INameFormatter_format(String a_formatStr, InvocationData invocationData) {
    String formattedStr = null;
    if (a_formatStr != null) {
      try {
        StringBuilder metricBldr = (StringBuilder) NameFormatterBuilder.get();
        // Resets the builder, discarding whatever the previous call on this thread left in it.
        metricBldr.replace(0, metricBldr.length(), a_formatStr);
        for (int placeHolder = 0; placeHolder < PLACEHOLDERS.length; placeHolder++) {
          // A value is resolved only when its placeholder occurs, so a format without placeholders
          // never touches the invocation data. Example:
          // "JMS|{jmsdestinationtype}|{destinationname}" with type "Queues" and name "Orders"
          // becomes "JMS|Queues|Orders".
          int index = metricBldr.indexOf(PLACEHOLDERS[placeHolder]);
          if (index >= 0) {
            switch (placeHolder) {
              case PLACEHOLDER_DESTINATION_TYPE:
                String destinationType = resolveDestinationType(invocationData);
                metricBldr = replaceAll(metricBldr, PLACEHOLDERS[placeHolder], destinationType);
                break;

              case PLACEHOLDER_DESTINATION_NAME:
                String destinationName = resolveDestinationName(invocationData);
                metricBldr = replaceAll(metricBldr, PLACEHOLDERS[placeHolder], destinationName);
                break;

              default:
                // Reached only if PLACEHOLDERS gains an entry without a matching case.
                feedback.warn(JMSHelper.module, "An unknown name formatter placeholder requested:" + placeHolder);
            }
          }
        }
        formattedStr = metricBldr.toString();
      }
      catch (ThreadDeath td) {
        // ThreadDeath is rethrown so a stopping thread can stop. Any other failure is logged, and
        // the method then returns null.
        throw td;
      }
      catch (Throwable t) {
        // Failures while logging are swallowed as well, so this method throws nothing but
        // ThreadDeath.
        try {
          feedback.error("An error occurred formatting jms client metric name" + t.getMessage());
          feedback.verbose(t);
        }
        catch (ThreadDeath td) {
          throw td;
        }
        catch (Throwable xx) {
        }
      }
    }
    // Null when the format string is null or formatting failed.
    return (formattedStr);
  }


  /**
   * Replaces every occurrence of a_source. A null a_dest leaves the placeholder text in place.
   */
  protected StringBuilder replaceAll(StringBuilder a_builder, String a_source, String a_dest) {
    if (a_builder == null || a_dest == null) {
      return a_builder;
    }

    int index = a_builder.indexOf(a_source);
    while (index != -1) {
      a_builder.replace(index, index + a_source.length(), a_dest);
      // Searching resumes after the inserted text, so a replacement that itself contains a_source
      // is not expanded again.
      index += a_dest.length();
      index = a_builder.indexOf(a_source, index);
    }
    return a_builder;
  }


  /**
   * Returns the destination name cached in the invocation data, or resolves it
   * via {@link #checkTempDestAndReturn(InvocationData, Object, String)}.
   * @param invocationData
   * @return the destination name
   */
  
  protected String resolveDestinationName(InvocationData invocationData) {
    
    // The name is cached per invocation, so later placeholders and tracers reuse it instead of
    // resolving the destination again.
    String destinationName = (String) invocationData.get("Jms.Destination.Key");
    if(destinationName != null){
      return destinationName;
    }
    Object jmsDestination = getJMSDestination(invocationData);
    String destinationType = resolveDestinationType(invocationData);
    return checkTempDestAndReturn(invocationData, jmsDestination, destinationType);
  }

  /**
   * Returns "Temporary Queues" or "Temporary Topics" for temporary destinations and the
   * separator-substituted name otherwise. A type other than exactly "Queues" or "Topics" always
   * yields "Unknown".
   */
  public static String checkTempDestAndReturn(InvocationData invocationData, Object jmsDestination, String destinationType) {
    String destinationName;
    boolean isTemporaryDestination = false;
    boolean isQueue = false;
    boolean isTopic = false;
    destinationName = "Unknown";
    if ("Queues".equals(destinationType)) {
      isQueue = true;
    }
    else if ("Topics".equals(destinationType)) {
      isTopic = true;
    }
    // With no pattern handler installed, the instanceof check always runs.
    boolean shouldPerformTempDestCheck = true;
    PatternMatcherHandler patternMatcherHandler = patternMatcherHandlerHolder.get();
    if(patternMatcherHandler != null) {
        shouldPerformTempDestCheck = patternMatcherHandler.shouldPerformInstanceofCheckForTempDest();
    }
    
    /*
     * Unless disabled by the pattern settings, temporary destinations are detected
     * with an instanceof check; otherwise only the configured pattern below identifies them.
     */
    if(shouldPerformTempDestCheck &&
        JMSHelper.isTempDestination(jmsDestination, feedback)) {
      JMSHelper.debug(ModuleName, "The destination being used is an instance of TemporaryQueue/TemporaryTopic");
      isTemporaryDestination = true;
      if (isQueue) {
        destinationName = "Temporary Queues";
      }
      else if (isTopic) {
        destinationName = "Temporary Topics";
      }
    }
    else if (isQueue) {
      destinationName = JMSHelper.substituteMetricSeparatorChars(JMSHelper.getQueueName(jmsDestination, feedback));
    }
    else if (isTopic) {
      destinationName = JMSHelper.substituteMetricSeparatorChars(JMSHelper.getTopicName(jmsDestination, feedback));
    }
    
    //if name of the destination matches the regular expression that was specified by the user then change the name
    if((!isTemporaryDestination) && ! destinationName.equals("Unknown") && (matchesPattern(destinationName))) {
      if (isQueue) {
        destinationName = "Temporary Queues";
      }
      else if (isTopic) {
        destinationName = "Temporary Topics";
      }
    }
    // The result, "Unknown" included, is cached under the key that resolveDestinationName checks
    // first.
    invocationData.put("Jms.Destination.Key", destinationName);
    return destinationName;
  }

  private static boolean matchesPattern(String destinationName) {
    PatternMatcherHandler patternMatcherHandler = patternMatcherHandlerHolder.get();
    if(patternMatcherHandler != null) {
       return patternMatcherHandler.matches(destinationName);
    }
    // With no handler, no name is ever treated as temporary by pattern.
    return false;
  }

  /**
   *  This method returns a valid Queue or Topic object pertaining to the invocation context
   *  This method is overridden by subclasses based on the context (Producer/Receiver)
   * @param invocationData
   * @return Object
   */
  protected Object getJMSDestination(InvocationData invocationData) {
    Object jmsDestination = JMSHelper.getDestination(invocationData, feedback);
    return jmsDestination;
  }


  /**
   * Returns the destination type cached in the invocation data, or determines it
   * from the JMS destination of the invocation context.
   *
   * @param invocationData
   * @return the destination type
   */
  protected String resolveDestinationType(InvocationData invocationData) {
    // A cached type is returned without fetching the destination again.
    String destinationType = (String) invocationData.get("jms.destination.type");
    if (destinationType != null) {
      return destinationType;
    }
    destinationType = "Unknown";
    Object jmsDestination = getJMSDestination(invocationData);
    destinationType = JMSHelper.getDestinationType(jmsDestination, feedback, invocationData);

    return destinationType;
  }
}
