/*
 * Before an outgoing JAX-WS client call, puts the outgoing correlation id into the HTTP request
 * headers that the call will send. ITracer_startTrace reads the request packet's public
 * invocationProperties map by reflection, then finds or creates the headers map stored under the
 * standard request-headers key. insertHTTPCorrelationInfo then adds the id under "CorID".
 * ITracer_finishTrace decrements the correlation count, gated on the same enablement flag that
 * insertHTTPCorrelationInfo checks. Any failure in ITracer_startTrace is logged and swallowed, so
 * the traced call goes on without the header.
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

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Inserts the outgoing correlation id into the HTTP request headers of a JAX-WS client call.
 */
public class SEIStubCorrelationTracer extends ASingleInstanceTracerFactory {
   private final IAgent agent;
   protected IModuleFeedbackChannel logger = null;

   public SEIStubCorrelationTracer(final IAgent agent,
                                              final AttributeListing parameters,
                                              final ProbeIdentification probe,
                                              final Object sampleTracedObject) {
      super(agent, parameters, probe, sampleTracedObject);
      this.agent = agent;
      logger = agent.IAgent_getModuleFeedback();
      // Picks up the current WSMUtils log levels when the tracer is built, before any trace runs.
      WSMUtils.refreshLogLevels() ;
   }

   /**
    * Inserts correlation ids into the HTTP request headers held in the
    * invocation properties of the outgoing request packet.
    */
   public void ITracer_startTrace(int tracerIndex, InvocationData data) {

      Object objPacket        = null;
      Map userHeaders         = null;

      WSMUtils.getLogger().debug("START:SEIStubCorrelationTracer.ITracer_startTrace()") ;

      try {
         // Parameter 0 of the traced method is taken as the request packet; if it is null or of
         // another shape, the exception lands in the catch below.
         objPacket = data.getInvocationParameterAsObject(0);

         // getField sees only public fields, inherited ones included; a NoSuchFieldException here
         // means no header is inserted.
         Field fldInvocation = objPacket.getClass().getField("invocationProperties") ;

         /**
         * invocationProperties.get(MessageContext.HTTP_REQUEST_HEADERS)
         * will return the http request headers set via
         * SEIStub.getRequestContext().put(MessageContext.HTTP_REQUEST_HEADERS, map_of_http_headers)
         */
         Map invocationProps  = (Map) fldInvocation.get(objPacket)  ;

         // This literal is the value of MessageContext.HTTP_REQUEST_HEADERS, used as a string so
         // the JAX-WS class need not be visible here.
         userHeaders = (Map) invocationProps.get("javax.xml.ws.http.request.headers");


         /**
          * If user did not set MessageContext.HTTP_REQUEST_HEADERS
          */
         if (userHeaders == null) {

         /* Use the configured headers class if there is one
         */
            String headersClassName =  WSMUtils.getJAXWSHeadersClassName() ;
            // A null or empty configured name both mean no map class is configured.
            if(headersClassName != null && !headersClassName.equals("")) {

               if(WSMUtils.getLogger().isDebugEnabled()) {
                  WSMUtils.getLogger().debug(
                     "SEIStubCorrelationTracer.ITracer_startTrace(): handle JAX-WS headers as " +
                     headersClassName) ;
               }

               // The packet's own class loader is used so a map class visible to the application
               // is found; the class needs a public no-argument constructor, and a failure skips
               // insertion through the catch.
               ClassLoader classLoader = objPacket.getClass().getClassLoader() ;
               Class headersClass = Class.forName(headersClassName,true, classLoader) ;
               userHeaders = (Map)headersClass.newInstance() ;
            } else { // otherwise fall back to a plain HashMap
               WSMUtils.getLogger().debug(
                  "SEIStubCorrelationTracer.ITracer_startTrace(): handle JAX-WS headers as HashMap.") ;
                userHeaders = (Map)new HashMap()  ;
             }
             // The new map must be stored back in the invocation properties, or the inserted
             // header would never reach the request.
             invocationProps.put("javax.xml.ws.http.request.headers", userHeaders);
         }
         insertHTTPCorrelationInfo( userHeaders)  ;
       } catch (Exception e) {
          WSMUtils.getLogger().info("SEIStubCorrelationTracer Error " + WSMUtils.dumpStackTrace(e));
       }
   }

   /**
    * Does nothing when HTTP correlation insertion is disabled. The value is a one-element list
    * because JAX-WS header maps hold lists of strings per header name; an existing "CorID" entry
    * is replaced, not appended to.
    */
   protected void insertHTTPCorrelationInfo(Map userHeaders) {

      //check for whether correlation is enabled or disabled

      if (! WSMUtils.correlationHTTPInsertionEnabled())
         return;

      String correlationString = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader() ;
      WSMUtils.getLogger().debug( "SEIStubCorrelationTracer.ITracer_startTrace() correlationString=" +
                                           correlationString);

      List correlationList = Collections.singletonList(correlationString);
      userHeaders.put("CorID", correlationList);
      return;
   }
   

   /**
    * Decrements the correlation count only when HTTP insertion is enabled, the same condition
    * under which ITracer_startTrace reaches CorrelationId.
    */
   public void ITracer_finishTrace(int index, InvocationData data) {
      if (! WSMUtils.correlationHTTPInsertionEnabled())
         return;
      new CorrelationId().decrementCorrelationCount();
   }

   public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
      return ReentrancyLevel.kNone;
   }

   public boolean ITracerFactory_isShutoff() {
      return false;
   }
}
