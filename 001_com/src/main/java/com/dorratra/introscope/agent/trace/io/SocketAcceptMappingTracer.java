/*
 * Traces a ServerSocket method that returns a Socket. When a socket comes back, it registers both
 * the server socket and the returned socket in SocketMap under this tracer's name parameter, with
 * the server's local port as the address. It also marks the socket and its SocketImpl in
 * AgentSocketIOCustomTracer.socketScreen. The factory hands itself out as the tracer and keeps no
 * per-invocation state, so all the work happens in finishTrace.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.probe.net.AgentSocketIOCustomTracer;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.util.SocketUtils;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketImpl;

public final class SocketAcceptMappingTracer
        extends ABundledTracerFactory
        implements ITracer
{
    public SocketAcceptMappingTracer(
                IAgent agent,
                AttributeListing parameters,
                ProbeIdentification probe,
                Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
    }


    @Override public final ITracer 
    ITracerFactory_allocateTracer(
                int privateTracerId,
                InvocationData invocationData)
    {
        // Clamped sockets get no tracer, so the returned socket is neither mapped nor screened.
        if (invocationData.isSocketClamped()) {
            return null;
        }
        Object invocationObj = invocationData.getInvocationObject();
        // A target that is not a ServerSocket only raises an assertion; the factory still returns
        // itself.
        if(!(invocationObj instanceof ServerSocket)){
            Assertion.wilyAssert("Instrumentation error: instrumented object is not a ServerSocket");
        }
        return this;
    }


    /**
     * Nothing to do before the call, because the Socket to register only exists once it returns.
     */
    @Override public final void 
    ITracer_startTrace(
                int privateTracerId,
                InvocationData invocationData)
    {
    }
    

    @Override public final void 
    ITracer_finishTrace(
                int privateTracerId,
                InvocationData invocationData)
    {
        if (!invocationData.hasMethodResultAvailable()) {
            Assertion.wilyAssert("Instrumentation error: no method result");
            return;
        }
        Object resultObj = invocationData.getInvocationReturnValueAsObject();
        // A null result means the call produced no socket, so nothing is registered.
        if (resultObj == null) return; // no java.net.Socket created yet...
        if (!(resultObj instanceof Socket)) {
            Assertion.wilyAssert("Instrumentation error: method result is not a Socket");
            return;
        }
        
        Socket socket = (Socket) resultObj;
        ServerSocket serverSocket = (ServerSocket) invocationData.getInvocationObject();
        
        // Only the listening port is known here, so this builds a wildcard address with that port.
        // AddressHostNameHelper later maps the wildcard to the local host name.
        InetSocketAddress localAddress = new InetSocketAddress(serverSocket.getLocalPort());
        // Both sockets get the same name parameter and address, so names formatted for the
        // returned socket come out under the server's listening port.
        SocketMap.put(serverSocket, getNameParameter(), localAddress,false);
	  	SocketMap.put(socket, getNameParameter(), localAddress,false);     
	  	// The socket and, when one can be obtained, its SocketImpl are both entered in
	  	// socketScreen through putWeak.
	  	SocketImpl socketImpl=SocketUtils.getImplementationFromSocket(socket);
	  	if(socketImpl!=null){
			AgentSocketIOCustomTracer.socketScreen.putWeak(socketImpl, true);
	  	}
		AgentSocketIOCustomTracer.socketScreen.putWeak(socket, true);
    }


    @Override public final void 
    ITracerFactory_releaseTracer(
                int privateTracerId,
                ITracer tracer)
    {
        // nothing to do
    }


    private final ReentrancyLevel fReentrancyLevel = 
            calculateReentrancyLevel(ReentrancyLevel.kNone);

    @Override public final ReentrancyLevel 
    ITracerFactory_getReentrancyLevel()
    {
        return fReentrancyLevel;
    }


    @Override public final boolean
    ITracerFactory_isShutoff()
    {
        return false; // never shutoff...
    }
}
