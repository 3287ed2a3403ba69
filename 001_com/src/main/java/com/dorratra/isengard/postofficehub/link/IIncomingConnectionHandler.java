package com.dorratra.isengard.postofficehub.link;

/**
 * Takes over the connections that arrive at a hub for one link protocol; a hub keeps one handler
 * per protocol number (see PostOfficeHub.setHandlerForLinkProtocol).
 */
public interface IIncomingConnectionHandler {
}
