/*
 * Creates client transports by reflection. Each public method picks a fixed class name and builds
 * a parameter type list from the runtime class of its first argument plus int. It then looks up a
 * matching constructor through ReflectionUtils. Any failure in loading, lookup or construction
 * becomes an IOException carrying the class name and the cause text.
 */
package com.dorratra.isengard.postofficehub.link;

import com.dorratra.isengard.util.reflect.ReflectionUtils;

import java.io.IOException;
import java.lang.reflect.Constructor;

final class TransportFactory
{
    public TransportFactory()
    {
    }

    public IRemoteClientTransport newSocketTransportInstance(Object socket,
                                                             int protocolVersion)
        throws IOException
    {
        // The parameter type is the argument's runtime class, so a null socket throws
        // NullPointerException here, outside the IOException wrapping.
        return createTransportInstance(getSocketTransportClassName(
                protocolVersion),
                                       new Class[]
                                       {
                                               socket.getClass(), Integer.TYPE
                                       },
                                       new Object[]
                                       {
                                               socket,
                                               Integer.valueOf(protocolVersion)
                                       });
    }

    public IRemoteClientTransport newHttpTransportInstance(Object transportAdapter,
                                                             int protocolVersion)
        throws IOException
    {
        return createTransportInstance(getHttpTransportClassName(
                protocolVersion),
                                       new Class[]
                                       {
                                               transportAdapter.getClass(), Integer.TYPE
                                       },
                                       new Object[]
                                       {
                                               transportAdapter,
                                               Integer.valueOf(protocolVersion)
                                       });
    }

    /**
     * protocolVersion is not consulted, so every version maps to the same v1 class; the HTTP
     * variant works the same way.
     */
    private String getSocketTransportClassName(int protocolVersion)
    {

        return "com.dorratra.isengard.postofficehub.link.v1.ClientSocketTransport";
    }

    private String getHttpTransportClassName(int protocolVersion)
    {

        return "com.dorratra.isengard.postofficehub.link.v1.ClientHttpTransport";
    }

    private IRemoteClientTransport createTransportInstance(String className,
                                                           Class[] classParam,
                                                           Object[] constructorParams)
        throws IOException
    {
        try
        {
            Class clazz = Class.forName(className);
            
            Constructor construct = ReflectionUtils.findConstructor(clazz, classParam);

            // The int parameter is described as Integer.TYPE while its value is passed boxed, and
            // reflection unboxes it for the constructor.
            return (IRemoteClientTransport) construct.newInstance(constructorParams);
        }
        catch (Exception e)
        {
            // Only the cause's toString text goes into the message; the cause is not attached to
            // the new exception.
            throw new IOException("Failed to instantiate transport of type " +
                                  className + ": " + e);
        }
    }
}
