package com.dorratra.isengard.postofficehub;

import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * Sends messages directly to the attached PostOffice.
 * This is the route back to a particular PostOffice.
 */
public class LoopbackTransport implements IRouteTransport {

    private PostOffice fPostOffice;

    public LoopbackTransport( PostOffice postOffice ) {
        fPostOffice = postOffice;
    }

    /**
     * Routing messages are not delivered; all other messages are
     * delivered directly to the PostOffice by this transport layer.
     */
    public void sendMessage( AMessage message, Address address ) {
        // Routing messages are dropped without notice. Only ordinary messages reach the
        // PostOffice.
        if( !( message instanceof ARoutingMessage ) ) {
            fPostOffice.deliverFromHub( message, address );
        }
    }

    public void routeUp( Route route ) {
        // Route changes reach the PostOffice as post office added or removed.
        fPostOffice.postOfficeAdded( route.getPostOffice() );
    }

    public void routeDown( Route route ) {
        fPostOffice.postOfficeRemoved( route.getPostOffice() );
    }

    /**
     * Is this Route closed (down)??
     */
    public boolean isClosed() {
        // This transport's closed state is the PostOffice's closed state.
        return fPostOffice.isClosed();
    }

    public void close() {
        // Closing this transport closes the attached PostOffice itself.
        fPostOffice.close();
    }

    public String getRouteConnectionInfo() {
        return "Loopback connection";
    }

    public Address getCanonicalAddress( Address destination ) {
        return fPostOffice.getCanonicalAddress( destination );
    }

    public String getType() {
        return "loopback";
    }

    public String toString() {
        return new StringBuilder( "Loopback PO: " ).append( fPostOffice ).toString();
    }
}
