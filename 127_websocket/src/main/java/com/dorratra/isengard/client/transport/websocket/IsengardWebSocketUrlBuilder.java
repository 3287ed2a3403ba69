package com.dorratra.isengard.client.transport.websocket;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Builds the URI of the server's WebSocket endpoint that carries the agent's messaging, e.g.
 * "wss://em.example.com:8443/" or "wss://[::1]:8443/" for an IPv6 literal.
 */
public final class IsengardWebSocketUrlBuilder
{
    /**
     * The path of the endpoint on the server.
     */
    public static final String kWebSocketPath = "/";

    private IsengardWebSocketUrlBuilder()
    {
    }

    /**
     * @param scheme "ws" or "wss"
     * @throws IOException when the host does not make a valid URI
     */
    public static URI buildWebSocketURI(String scheme, String host, int port) throws IOException
    {
        try
        {
            return new URI(scheme, null, host, port, kWebSocketPath, null, null);
        }
        catch (URISyntaxException e)
        {
            throw new IOException("Invalid WebSocket address " + host + ":" + port + ": " + e.getMessage(), e);
        }
    }
}
