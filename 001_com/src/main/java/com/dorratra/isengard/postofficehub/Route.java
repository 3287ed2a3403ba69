package com.dorratra.isengard.postofficehub;

import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOfficeSpecifier;

/**
 * <p>Represents a route to a Post Office through a transport.</p>
 */

public class Route {
    private PostOfficeSpecifier fPostOffice;

    private IRouteTransport fTransport;

    private int fHops;

    /**
     * No setters exist, so a route with a different transport or hop count needs a new Route.
     */
    public Route( PostOfficeSpecifier postOffice, IRouteTransport transport, int hops ) {
        fPostOffice = postOffice;
        fTransport = transport;
        fHops = hops;
    }

    /**
     * Sends the message through this route's transport.
     */
    public void sendMessage( AMessage message, Address address ) {
        // Delivery depends on the transport. For example, LoopbackTransport drops routing
        // messages.
        fTransport.sendMessage( message, address );
    }

    public PostOfficeSpecifier getPostOffice() {
        return fPostOffice;
    }

    /**
     * For the routing table, number of POHubs away from this POHub.
     */
    public int getHops() {
        return fHops;
    }

    /**
     * Returns the route transport that is responsible for this Route.
     */
    public IRouteTransport getRouteTransport() {
        return fTransport;
    }

    public String toString() {
        return "Post Office: " + fPostOffice + ", " + fHops + " hops via " + fTransport;
    }
}
