package com.dorratra.powerpack.sysview.httptracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

/**
 ***************************************************************************************
 * <p>Reads the correlation ID from the "CorID" header of an incoming HTTP servlet request,
 * or creates a new one, and records the servlet path and communication method on the
 * component trace.
 *
 * <p>{@link WSMUtils} ({@link WSCorrelationTracer})<br>
 * The WSMUtils class provides an uniform logging/status interface and dynamic classloading.
 *
 ***************************************************************************************
 * @see WSCorrelationTracer
 */

public class HttpServletCorrelationTracer extends WSClientCorrelationTracer {

   /**
    ************************************************************************************
    * Tracer Constructor
    * @param theAgent
    * @param theProperties
    * @param theTracerId
    * @param context
    ***********************************************************************************
    */
   public HttpServletCorrelationTracer(IAgent theAgent, AttributeListing theProperties, ProbeIdentification theTracerId, Object context) {
      super(theAgent,theProperties,theTracerId,context);
   }

   /**
    * Runs at invocation start. Parameter 0 must be the servlet request, and every call on it goes
    * through reflection, so no servlet type is named here. The inherited finishTrace does the
    * count decrement.
    */
   public void ITracer_startTrace(int traceStyle, InvocationData invocation){

      try {
         IModuleFeedbackChannel logger = WSMUtils.getLogger();
         logger.debug("HTTPServletCorrelationTracer start trace");
         Object httpServletRequest = invocation.getInvocationParameterAsObject(0);

         // A null header and an empty header both count as absent and lead to a new correlation
         // ID.
         Object corId = WSMUtils.invokeMethodOnObject(httpServletRequest, "getHeader",  new Class[] { String.class }, new Object[] {"CorID"});
         CorrelationId cid = null;
         if((corId != null) && !(corId.equals(""))){
            if (logger.isDebugEnabled())
               logger.debug("HTTPServletCorrelationTracer found correlation id in the http header:" + corId.toString());
            cid = new CorrelationId(corId.toString());
         } else {
            logger.debug("HTTPServletCorrelationTracer found no correlation in the header. Creating new one.");
         cid = new CorrelationId();
         }
         if(logger.isDebugEnabled()){
            String corIdString = "Couldn't be allocated.";
            if(cid!=null)
               corIdString = cid.getOutgoingCorrelationIdStrippedForHeader();
            logger.debug("HTTPServletCorrelationTracer correlation ID:" + corIdString);
         }
         // Each extra parameter has its own try, so a failed servlet path lookup still lets the
         // communication method be recorded.
         ComponentTracer componentTracer = getComponentTracer();
         try{
            String functionName = (String)WSMUtils.invokeMethodOnObject(httpServletRequest, "getServletPath");
            // A null servlet path is recorded as an empty string.
            if(functionName == null)
               functionName = "";
            componentTracer.addExtraParameter("URL", functionName);
         } catch (Throwable t) {
            WSMUtils.getLogger().error("HTTPServletCorrelationTracer startTrace exception " + WSMUtils.dumpStackTrace(t));
         }
         try{
            componentTracer.addExtraParameter(kCommunicationMethod, kCommunicationMethodHTTPValue);
         } catch (Throwable t) {
            logger.error("URLConnectionCorrelationTracer ITracer_finishTrace exception " + WSMUtils.dumpStackTrace(t));
         }
      } catch (Throwable t) {
         // Every Throwable is swallowed, including one thrown while logging, so tracing never
         // throws into the traced request.
         try{
            WSMUtils.getLogger().error("HTTPServletCorrelationTracer startTrace exception " + WSMUtils.dumpStackTrace(t));
         } catch (Throwable e) {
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
      // Reentrancy is left to the base calculation, starting from kNone.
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
      // The factory never reports this tracer as shut off.
      return false;
   }

   private static final String kCommunicationMethod = "Communication Method";
   private static final String kCommunicationMethodHTTPValue = "HTTP";

}
