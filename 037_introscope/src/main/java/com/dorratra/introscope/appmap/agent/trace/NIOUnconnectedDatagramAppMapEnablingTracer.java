/*
 * Selects which unconnected datagram sends are traced. The allocate method requires the invoked
 * object to be a DatagramChannel whose parameter at index 1 is an InetSocketAddress. It then asks
 * DatagramChannelMap whether that channel and destination form a client connection. A match
 * returns this single shared instance; every other case returns null, so the call goes untraced.
 * startTrace only delegates to AppMapEnablingTracer. The Class object is looked up lazily and
 * cached in a static field used by getPluginClass and getName.
 */
package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.nio.DatagramChannelMap;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public class NIOUnconnectedDatagramAppMapEnablingTracer extends
        AppMapEnablingTracer {
    private static final String kMyName = "NIOUnconnectedDatagramAppMapEnablingTracer";

    /**
     * Adds nothing to the inherited start logic; the index and invocation data are passed straight
     * through.
     */
    public void ITracer_startTrace(int paramInt,
            InvocationData paramInvocationData) {
            super.ITracer_startTrace(paramInt, paramInvocationData);

    }

    public final ITracer ITracerFactory_allocateTracer(final int index,
            final InvocationData invocationData) {
        Object invocationObject = invocationData.getInvocationObject();

        // The checks short-circuit left to right. Parameters are inspected only for a real
        // DatagramChannel, and the address is read only once the invocation reports its parameters
        // as available.
        if (!(invocationObject instanceof DatagramChannel)
                || !invocationData.hasInvocationParametersAvailable()
                || !(invocationData.getInvocationParameterAsObject(addressParamIndex) instanceof InetSocketAddress)

                ) {
            // When the probe sits on a method of the wrong shape, the assertion is reported and
            // the call is left untraced instead of failing with a ClassCastException below.
            Assertion
                    .wilyAssert("Instrumentation error: instrumented object is not a DatagramChannel or does not have parameter 1 of type InetSocketAddress");
            return null; // developer error
        }
        DatagramChannel datagramChannel = (DatagramChannel) invocationData
                .getInvocationObject();
        InetSocketAddress target = (InetSocketAddress) invocationData
                .getInvocationParameterAsObject(addressParamIndex);
        // The destination takes part in the check because an unconnected channel can send to a
        // different peer on each call. The same channel may therefore be traced for one target and
        // not for another.
        if (DatagramChannelMap.isClientConnection(datagramChannel, target)) {
            return this;
        } else {
            return null;
        }
    }

    /**
     * Zero-based, so this is the second argument of the instrumented call.
     */
    private static final int addressParamIndex = 1;

    public NIOUnconnectedDatagramAppMapEnablingTracer() {
        super();
    }

    public NIOUnconnectedDatagramAppMapEnablingTracer(IAgent agent,
            AttributeListing properties, ProbeIdentification probeIdentification,
            Object sampleTracedObject) {
        super(agent, properties, probeIdentification, sampleTracedObject);
    }

    /**
     * Shared by getPluginClass and getName and filled by whichever runs first.
     */
    static Class cachedClass;

    public Class getPluginClass() {
        if (cachedClass == null) {
            try {
                cachedClass = Class.forName("com.dorratra.introscope.appmap.agent.trace.NIOUnconnectedDatagramAppMapEnablingTracer");
            } catch (ClassNotFoundException x) {
                throw new NoClassDefFoundError(x.getMessage());
            }
        }
        return cachedClass;
    }

    public String getName() {
        if (cachedClass == null) {
            try {
                cachedClass = Class.forName("com.dorratra.introscope.appmap.agent.trace.NIOUnconnectedDatagramAppMapEnablingTracer");
            } catch (ClassNotFoundException x) {
                throw new NoClassDefFoundError(x.getMessage());
            }
        }
        return cachedClass.getName();
    }

}
