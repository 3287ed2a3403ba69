/*
 * Agent-side tracer that joins an invocation only when the traced socket is a client connection,
 * deciding from a cached socket name or else from StreamMap; it reports its name through a Class
 * object loaded once and kept for all instances.
 */
package com.dorratra.introscope.appmap.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.io.SocketFormatMetricsCache;
import com.dorratra.introscope.agent.trace.io.StreamMap;
import com.dorratra.util.properties.AttributeListing;

public class SocketAppMapEnablingTracer extends AppMapMarkerTracer {

	private static final String kMyName = "SocketAppMapEnablingTracer";

	static Class pluginTracerClass;
	
	public SocketAppMapEnablingTracer (){
		super();
	}

  public SocketAppMapEnablingTracer(IAgent agent, AttributeListing params, ProbeIdentification id,
                             Object associatedObject) {
    super(agent,params,id,associatedObject);
  }
	
  

  /**
   * Returns this tracer only for client-side socket connections.
   */
  public final ITracer ITracerFactory_allocateTracer(int tracerSpecIndex,
      InvocationData invocationData) {
    SocketFormatMetricsCache socketMetricsCache;
    // When the invocation carries a cached partial socket name, that cache alone decides the
    // client check; otherwise StreamMap checks the invocation's target object.
    socketMetricsCache = (SocketFormatMetricsCache)invocationData.getPartialSocketFormattedName();
    if (socketMetricsCache != null){
    	if (socketMetricsCache.isClientConnection()){
    		return this;
    	}
    } else if (StreamMap.isClientConnection(invocationData.getInvocationObject())) { 
    	return this;
    }
    // A null result means no tracer is allocated for this invocation, as for a socket whose cache
    // says it is not a client connection.
    return null;
  }
	
	
	public Class getPluginClass() {
		// Loaded on the first call and kept in the static field shared by all instances; a
		// ClassNotFoundException is rethrown as NoClassDefFoundError with the same message.
		if (pluginTracerClass == null) {
			try {
				pluginTracerClass = Class.forName("com.dorratra.introscope.appmap.agent.trace.hc2.SocketAppMapEnablingTracer");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
		}
		return pluginTracerClass;
	}
	
	public String getName() {
		return getPluginClass().getName();
	}	
}
