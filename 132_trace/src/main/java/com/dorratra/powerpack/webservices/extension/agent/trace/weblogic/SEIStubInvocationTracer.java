/*
 * Records, on each call through a JAX-WS SEI stub, the operation name and a start time in the
 * stub's request context. ITracer_startTrace reads the stub's public seiModel field and asks it,
 * by reflection, for the Java method matching the invoked Method. Only interface operations yield
 * a non-null result, so calls such as getRequestContext leave the context untouched.
 * ITracer_finishTrace does nothing.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.weblogic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.powerpack.sysview.httptracer.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public class SEIStubInvocationTracer extends ASingleInstanceTracerFactory {
   private final IAgent agent;

   public SEIStubInvocationTracer(final IAgent agent,
                                              final AttributeListing parameters,
                                              final ProbeIdentification probe,
                                              final Object sampleTracedObject) {
      super(agent, parameters, probe, sampleTracedObject);
      this.agent = agent;
   }

   public void ITracer_finishTrace(int index, InvocationData data) {
   }

   public void ITracer_startTrace(int tracerIndex, InvocationData data) {
      String strOperationName = null ;
      // Parameter 1 of the traced invoke is the reflected interface Method being called.
      Method mthInvoke        = (Method) data.getInvocationParameterAsObject(1) ;
      Object objSEIStub       = null ;


      try {

         objSEIStub = data.getInvocationObject();

         // The seiModel field must be public for getField to find it.
         Field fldSEIModel   = objSEIStub.getClass().getField("seiModel") ;

         Object objSEIModel  = fldSEIModel.get(objSEIStub) ;
       
         Method mthGetJavaMethod  = objSEIModel.getClass().getMethod("getJavaMethod",
                                                      new Class[] {Method.class}) ;

         Object objJavaMethodImpl = mthGetJavaMethod.invoke(objSEIModel, new Object[]{mthInvoke}) ;

         /*
         * The objJavaMethodImpl will be non-null thru calls on methods defined in
         * the interface, null on others (which include getRequestContext/setRequestContext, etc.)
         */
         if(objJavaMethodImpl != null) {

            strOperationName = mthInvoke.getName() ;

            // The request context map is fetched by reflection and written in place, so the values
            // travel with this stub's later requests.
            Object objRequestContext = WSMUtils.invokeMethodOnObject(objSEIStub, "getRequestContext") ;
            Map mapRequestContext = (Map) objRequestContext;

            mapRequestContext.put("wily.jaxws.client.operationname", strOperationName);
            // Start time is a boxed Long of wall-clock milliseconds.
            mapRequestContext.put("wily.request.startTime", new Long(System.currentTimeMillis()));
         }
      }  catch (Exception e) {
            // Failures are printed and swallowed so the client call proceeds unchanged.
            e.printStackTrace();
      }
   }

   public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
      return ReentrancyLevel.kNone;
   }

   public boolean ITracerFactory_isShutoff() {
      return false;
   }
}
