/*
 * Checked exception that carries the host name and port to reconnect to; both are fixed in the
 * constructor and read back through the two getters.
 */
package com.dorratra.isengard.postofficehub.loadbalancing;

/**
 * Signals that a reconnect to another host and port is requested.
 *
 */
public class ReconnectException extends Exception
{
    public ReconnectException(String hostName, int port)
    {
        fHostName = hostName;
        fPort = port;
    }

    public String getReconnectHost()
    {
        return fHostName;
    }

    public int getReconnectPort()
    {
        return fPort;
    }

    public String toString()
    {
        // Host "hubA" with port 9000 gives the class's full name followed by ": hubA@9000".
        return getClass().getName() + ": " + getReconnectHost() + "@" + getReconnectPort();
    }

    private final String fHostName;
    private final int fPort;

    private static final long serialVersionUID = -5132044467364690195L;
}
