/*
 * Runs when a traced URL connection call finishes and gives that connection a "CorID" request
 * property if it lacks one. The connection is reached only as an Object, so every call on it goes
 * through WSMUtils reflection. After the header step, the URL path and fixed communication-method
 * and launch-session values are added as extra parameters on the component tracer. Each step has
 * its own catch, and the outer catch stops any error from leaving the tracer.
 */
package com.dorratra.powerpack.sysview.httptracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.net.URL;

/**
 ***************************************************************************************
 * <p>Makes sure an outgoing URL connection carries a "CorID" request property, creating
 * a new correlation ID when none is set, and records the URL path and communication
 * method on the component trace.
 *
 * <p>{@link WSMUtils} ({@link WSCorrelationTracer})<br>
 * The WSMUtils class provides an uniform logging/status interface and dynamic classloading.
 *
 ***************************************************************************************
 * @see WSCorrelationTracer
 */

public class URLConnectionCorrelationTracer extends WSClientCorrelationTracer
{
   /**
    ************************************************************************************
    * Tracer Constructor
    * @param theAgent
    * @param theProperties
    * @param theTracerId
    * @param context
    ***********************************************************************************
    */
   public URLConnectionCorrelationTracer(IAgent theAgent, AttributeListing theProperties, ProbeIdentification theTracerId, Object context) {
      super(theAgent,theProperties,theTracerId,context);
   }

   /**
    * Overrides the parent's finishTrace without calling super, so the parent's correlation-count
    * step does not run for this tracer.
    */
   public void ITracer_finishTrace(int traceStyle, InvocationData invocation){

      try{
         IModuleFeedbackChannel logger = WSMUtils.getLogger();
         logger.debug("In URLConnectionCorrelationTracer");
         ComponentTracer componentTracer = getComponentTracer();
         Object object = invocation.getInvocationObject();
         // The invocation object is the connection being traced, and its current "CorID" request
         // property is read back reflectively.
         String corIdString = (String)WSMUtils.invokeMethodOnObject(object, "getRequestProperty", new Class[] {String.class},
              new Object[] {"CorID"});
         // A null or empty header counts as absent, so only then is an ID created; a caller's
         // existing CorID is kept unchanged.
         if((corIdString == null) || corIdString.equals("")){
            CorrelationId cid = new CorrelationId();
            // The stripped header form is what gets written, so the logged value matches the
            // header that is sent.
            corIdString = cid.getOutgoingCorrelationIdStrippedForHeader();
            if(logger.isDebugEnabled())
               logger.debug("URLConnectionCorrelationTracer has Correlation ID:" + corIdString);
            // Must run before the request is sent, or the property change has no effect on the
            // outgoing headers.
            WSMUtils.invokeMethodOnObject(object, "setRequestProperty", new Class[] {String.class, String.class}, new Object[] {"CorID", corIdString});
         } else {
            if (logger.isDebugEnabled())
               logger.debug("URLConnectionCorrelationTracer found Corrleation ID in HTTP header:" + corIdString);
         }
         // Kept in its own try so a failed URL lookup, including a null URL reaching getPath, is
         // logged and the parameters below are still added.
         try {
            URL url= (URL)WSMUtils.invokeMethodOnObject(object, "getURL");
            componentTracer.addExtraParameter("URL", url.getPath());
         } catch (Throwable t) {
            logger.error("URLConnectionCorrelationTracer ITracer_finishTrace exception " + WSMUtils.dumpStackTrace(t));
         }
         // All three parameters share one try, so if one throws, the ones after it are skipped.
         try {
            componentTracer.addExtraParameter(kLaunchSessionSysviewCommunicationMethod, kCommunicationMethodHTTPValue);
            componentTracer.addExtraParameter(kCommunicationMethod, kCommunicationMethodHTTPValue);
            componentTracer.addExtraParameter(kLaunchSessionWithAgentsKey, kLaunchSessionWithAgentsValue);
         } catch (Throwable t) {
            logger.error("URLConnectionCorrelationTracer ITracer_finishTrace exception " + WSMUtils.dumpStackTrace(t));
         }
      } catch (Throwable t){
         // Nested so that a failure inside getLogger or dumpStackTrace is also swallowed and never
         // reaches the traced code.
         try{
            WSMUtils.getLogger().error("URLConnectionCorrelationTracer ITracer_finishTrace exception " + WSMUtils.dumpStackTrace(t));
         } catch (Throwable e){
         }
      }
   }

   /**
    ***********************************************************************************
    * Instrumentation Factory getReentrancyLevel
    *
    * @return the re-entrancy level calculated from ReentrancyLevel.kNone
    ***********************************************************************************
    */
   public ReentrancyLevel ITracerFactory_getReentrancyLevel()
   {
      return calculateReentrancyLevel(ReentrancyLevel.kNone);
   }


   /**
    ***********************************************************************************
    * INSTRUMENTATION FACTORY isShutoff
    *
    * Check if we can safely shutoff the tracer. We can't. We always stay ON.
    *
    * @return false -- we don't want to be shut off.
    ***********************************************************************************
    */
   public boolean ITracerFactory_isShutoff()
   {
      return false;
   }
   private final static String kLaunchSessionSysviewCommunicationMethod = "LaunchSessionSysviewCommunicationMethod";
   private static final String kCommunicationMethod = "Communication Method";
   private static final String kCommunicationMethodHTTPValue = "HTTP";
   private static final String kLaunchSessionWithAgentsKey = "LaunchSessionWithAgents";
   /**
    * This value is the regular expression that matches any string.
    */
   private static final String kLaunchSessionWithAgentsValue = ".*";
   private static final String kNamespaceKey ="com.dorratra.powerpack.webservices.trace.NamespaceKey";
   private final static String kLaunchSessionSysviewTime = "LaunchSessionSysviewTime";
}
