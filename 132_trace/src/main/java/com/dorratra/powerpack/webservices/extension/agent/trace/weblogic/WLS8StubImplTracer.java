/*
 * Remembers, for each WebLogic 8 stub, the target namespace of the service it was created for.
 * ITracer_finishTrace runs after the traced call, takes the port from parameter 0, asks it for its
 * service and the service for its target namespace, and stores that under the stub. Code elsewhere
 * can read it through getNamespaceURI. ITracer_startTrace does nothing.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.weblogic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.sysview.httptracer.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.trace.AWSTracer;
import com.dorratra.util.adt.WeakIdentityHashMap;
import com.dorratra.util.properties.AttributeListing;

public class WLS8StubImplTracer extends AWSTracer {

   /**
    * Static, so all tracer instances share one map; access through the two methods below locks on
    * the map itself.
    */
   public static WeakIdentityHashMap sNamespaceURIMap = new WeakIdentityHashMap() ;
   
   public static void setNamespaceURI(Object key, String namespaceURI) {
      synchronized(sNamespaceURIMap) {
      sNamespaceURIMap.put(key,namespaceURI) ;
      }
   }

   /**
    * Returns null when nothing was recorded for this key.
    */
   public static String getNamespaceURI(Object key) {
      String namespaceURI ;
      synchronized(sNamespaceURIMap) {
      namespaceURI = (String)sNamespaceURIMap.get(key) ;
      }

      return namespaceURI ;
   }   
   public WLS8StubImplTracer(final IAgent agent,
                               final AttributeListing parameters,
                               final ProbeIdentification probe,
                               final Object sampleTracedObject) {
      super(agent, parameters, probe, sampleTracedObject);
   }

   public void ITracer_startTrace(int index, InvocationData data) {
   }

   // save off the target namespace keyed by the stub, so it can be looked up later
   public void ITracer_finishTrace(int index, InvocationData data) {
      try {
         Object stub = data.getInvocationObject();
         // Parameter 0 is the port object; getService and getTargetNamespace are called by
         // reflection.
         Object port = data.getInvocationParameterAsObject(0);

         Object service = WSMUtils.invokeMethodOnObject(port, "getService");

         String namespaceURI = (String) WSMUtils.invokeMethodOnObject(service, "getTargetNamespace");

         // A later finish on the same stub replaces the earlier namespace.
         setNamespaceURI(stub, namespaceURI);
      }

      catch(Throwable bomb) {
         // Throwable is caught so any failure is only logged at warn level, naming the thread and
         // stub class, and never reaches the traced call.
         StringBuffer message = new StringBuffer();
         message.append(Thread.currentThread())
               .append(" Caught unexpected exception while getting web service operation target namespace from ")
               .append(data.getInvocationObject().getClass()).append(", ").append(bomb);

         WSMUtils.getLogger().warn(message.toString());
      }
   }
}
