/*
 * Adds a SOAP header element carrying the outgoing correlation id to each outgoing JAX-WS message
 * when SOAP correlation is enabled. ITracer_startTrace takes the message from the request packet,
 * builds the element through a SAAJ view of it, wraps the element as a JAX-WS RI DOMHeader, and
 * adds that to the message's header list. Every step uses reflection and class lookups through the
 * thread's context loader, so the agent needs no compile-time link to SAAJ or the RI.
 * ITracer_finishTrace decrements the correlation count under the same enablement check.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.weblogic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.sysview.httptracer.WSMUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Constructor;

/**
 * Enables correlation on the SOAP layer by adding a correlation header element
 * to the outgoing SOAP message.
 */
public class SEIStubSOAPCorrelationTracer extends ASingleInstanceTracerFactory  {
   private final IAgent agent;
   /**
    * May be null, so each debug call below checks it first.
    */
   private IModuleFeedbackChannel logger = null ;
   public SEIStubSOAPCorrelationTracer(final IAgent agent,
                               final AttributeListing parameters,
                               final ProbeIdentification probe,
                               final Object sampleTracedObject) {
      super(agent, parameters, probe, sampleTracedObject);
      this.agent = agent;
      logger = agent.IAgent_getModuleFeedback();
      WSMUtils.refreshLogLevels() ;
   }

   public void ITracer_startTrace(int tracerIndex, InvocationData data) {
      /**
       * Check whether correlation over SOAP is enabled by user
       */
      if (! WSMUtils.correlationSOAPInsertionEnabled())
         return;

      if (logger != null && logger.isDebugEnabled()) {
         logger.debug("SEIStubSOAPCorrelationTracer.ITracer_startTrace()") ;
      }
      try {
/**
* Create a WSCorIDSOAPHeader element carrying the correlation id in its CorID attribute
* and insert it into the SOAP header
*/
         Object objPacket = data.getInvocationParameterAsObject(0);
         Object message = WSMUtils.invokeMethodOnObject(objPacket, "getMessage");

         if (logger != null && logger.isDebugEnabled()) {
            logger.debug("SEIStubSOAPCorrelationTracer.ITracer_startTrace() message class " + message.getClass()) ;
         }
         // The header list is taken from the original message; the element built below reaches the
         // outgoing message only by being added to this list at the end.
         Object headers = WSMUtils.invokeMethodOnObject(message, "getHeaders");
         // The SAAJ message serves as a factory for the Name, header and element objects used
         // below.
         Object soapMessage = WSMUtils.invokeMethodOnObject(message, "readAsSOAPMessage");
         Object soapPart = WSMUtils.invokeMethodOnObject(soapMessage, "getSOAPPart");
         Object sOAPEnvelope = WSMUtils.invokeMethodOnObject(soapPart, "getEnvelope");

         // Name object for the attribute that will hold the correlation id.
         Object attrName = WSMUtils.invokeMethodOnObject(sOAPEnvelope, "createName", new Class[]{String.class},
                 new Object[]{"CorID"});

         Object sOAPHeader = WSMUtils.invokeMethodOnObject(sOAPEnvelope, "getHeader");

         // An envelope without a header gets one created, so addChildElement always has a parent.
         if (sOAPHeader == null) {
            sOAPHeader = WSMUtils.invokeMethodOnObject(sOAPEnvelope, "addHeader");
         }

         String correlationString = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
         if (logger != null && logger.isDebugEnabled()) {
            logger.debug("SEIStubSOAPCorrelationTracer ITracer_startTrace correlationString  =" + correlationString);
         }
         // Arguments are local name, prefix and namespace URI; the empty prefix puts the element
         // in an unprefixed namespace.
         Object sOAPElement = WSMUtils.invokeMethodOnObject(sOAPHeader, "addChildElement",
                 new Class[]{String.class, String.class, String.class}, new Object[]{"WSCorIDSOAPHeader", "", "http://www.wilytech.com/"});

         // The context class loader is used because javax.xml.soap and RI classes may not be
         // visible to this class's loader; false avoids initializing them at lookup.
         ClassLoader threadClassLoader = Thread.currentThread().getContextClassLoader() ;
         // The parameter type must be the exact Name class from that loader for the reflective
         // method lookup to match.
         WSMUtils.invokeMethodOnObject(sOAPElement, "addAttribute", new Class[]
                 {Class.forName("javax.xml.soap.Name", false, threadClassLoader), String.class},
                 new Object[]{attrName, correlationString});

         // Declares the same URI as the default namespace on the element, matching the empty
         // prefix above.
         WSMUtils.invokeMethodOnObject(sOAPElement, "addNamespaceDeclaration", new Class[]
                 {String.class, String.class}, new Object[]{"", "http://www.wilytech.com/"});

/**
* Add the sOAPElement we constructed above as the header to the map of headers
*/       
         Class headerClass     = Class.forName("com.sun.xml.ws.api.message.Header", false, threadClassLoader)  ;
         Class elementClass    = Class.forName("org.w3c.dom.Element", false, threadClassLoader) ;
         Class dOMHeaderClass  = Class.forName("com.sun.xml.ws.message.DOMHeader", false, threadClassLoader)  ;
         // DOMHeader is built from an org.w3c.dom.Element, which a SAAJ element also is.
         Constructor dOMHeaderConstructor = dOMHeaderClass.getConstructor(elementClass);
         Object dOMHeader      = dOMHeaderConstructor.newInstance(sOAPElement) ;

         // Header is given as the parameter type so the list's add(Header) method is selected.
         WSMUtils.invokeMethodOnObject(headers, "add", new Class[]{headerClass}, new Object[] {dOMHeader});
            
      } catch (Exception e) {
         // Any failure is handed to WSMUtils.handleException and the message is sent without the
         // header.
         WSMUtils.handleException(agent, "SEIStubSOAPCorrelationTracer Error ", e);
      }
   }

   public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
      return ReentrancyLevel.kNone;
   }

   public void ITracer_finishTrace(int index, InvocationData data) {
      if (! WSMUtils.correlationSOAPInsertionEnabled())
         return;
      new CorrelationId().decrementCorrelationCount();
   }

   public boolean ITracerFactory_isShutoff() {
      return false;
   }
}
