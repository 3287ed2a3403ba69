/*
 * The contract for handlers of a probe's HTTP message: process the message, produce the reply
 * body, and report whether it is a reconnect.
 */
package com.dorratra.introscope.agent.grizzly.connections;

import com.dorratra.introscope.agent.arf.ArfMessage;
import com.dorratra.introscope.agent.arf.ArfMessageStatus;

public interface GrizzlyConnection
{
    ArfMessageStatus processGrizzlyMessage(ArfMessage message);

    String response();

    boolean isReconnect();

}
