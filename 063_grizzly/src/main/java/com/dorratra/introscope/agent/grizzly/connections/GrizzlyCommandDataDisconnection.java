/*
 * Closes both connections of a pair as soon as any message arrives, whatever the message holds.
 * Its reply tells the probe whether the command connection was closed.
 */
package com.dorratra.introscope.agent.grizzly.connections;

import com.dorratra.introscope.agent.arf.ArfMessage;
import com.dorratra.introscope.agent.arf.ArfMessageStatus;

public class GrizzlyCommandDataDisconnection implements GrizzlyConnection
{
    private GrizzlyCommandConnection commandConnection;
    private GrizzlyDataConnection dataConnection;
    /**
     * Becomes true only after the command connection has been closed; response() reports it.
     */
    private boolean disconnected = false;

    public GrizzlyCommandDataDisconnection(GrizzlyCommandConnection commandConnection, GrizzlyDataConnection dataConnection)
    {
        this.commandConnection = commandConnection;
        this.dataConnection = dataConnection;
    }

//----------------------------------------------------------------------
// Implements GrizzlyConnection
//----------------------------------------------------------------------

    @Override
    public ArfMessageStatus processGrizzlyMessage(ArfMessage arfMessage)
    {
        // A missing command connection leaves disconnected false, but the data connection is still
        // closed.
        if (commandConnection != null)
        {
            // close/Reset Connection
            commandConnection.close();
            disconnected = true;
        }

        // close/Reset Connection
        if (dataConnection != null)
        {
            dataConnection.close();
        }

        // Returns success even when neither connection was present.
        return ArfMessageStatus.MSG_SUCCESS;
    }

    @Override
    public String response()
    {
        // For example, after closing a command connection the reply is {"op":"command",
        // "disconnected":"true"}.
        return "{\"op\":\"command\", \"disconnected\":\"" + disconnected + "\"}";
    }

    @Override
    public boolean isReconnect(){
        return false;
    }

//----------------------------------------------------------------------
    public GrizzlyCommandConnection getCommandConnection()
    {
        return commandConnection;
    }

    public GrizzlyDataConnection getDataConnection()
    {
        return dataConnection;
    }

}
