/*
 * Pairs a command connection with a data connection and presents them as one GrizzlyConnection.
 * Incoming messages are marked as command-connection messages and go to the command connection,
 * which also supplies the reply. Whether the pair counts as a reconnect comes from the data
 * connection alone.
 */
package com.dorratra.introscope.agent.grizzly.connections;

import com.dorratra.introscope.agent.arf.ArfMessage;
import com.dorratra.introscope.agent.arf.ArfMessageStatus;
import com.dorratra.introscope.agent.arf.gson.ArfMessageGSON;

public class GrizzlyCommandDataConnection implements GrizzlyConnection
{

    private GrizzlyCommandConnection commandConnection;
    private GrizzlyDataConnection dataConnection;

    public GrizzlyCommandDataConnection(GrizzlyCommandConnection commandConnection, GrizzlyDataConnection dataConnection)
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
        // Throws ClassCastException for any message that is not an ArfMessageGSON.
        ArfMessageGSON arfJsonMessage = (ArfMessageGSON)arfMessage;
        // Stays null, and null is returned, when there is no command connection.
        ArfMessageStatus messageStatus = null;
        if(commandConnection != null)
        {
            // Sets the op before delegating, so the command connection's listener handles the
            // message as a command-connection message.
            arfJsonMessage.setOp("commandConn");
            messageStatus = commandConnection.processGrizzlyMessage(arfMessage);
        }

        return messageStatus;
    }

    @Override
    public String response()
    {
        if(commandConnection != null)
        {
            // Any pending command reply is handed out, and cleared, by the command connection.
            return commandConnection.response();
        }

        // else send command ACK
        return "{\"cmd\":\"command\", \"processed\":\"false\"}";
    }

    @Override
    public boolean isReconnect(){

        // False when there is no data connection.
        return dataConnection != null && dataConnection.isReconnect();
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
