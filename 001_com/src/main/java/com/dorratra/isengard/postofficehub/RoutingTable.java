/*
 * Keeps at most one Route per post office, in a HashMap keyed on PostOfficeSpecifier's equals and
 * hashCode. add replaces any route already held for that post office, while addIfNotExists keeps
 * the existing route and reports whether it inserted. Each add or remove dumps the whole table to
 * the hub's feedback channel when tracing is enabled.
 */
package com.dorratra.isengard.postofficehub;

import com.dorratra.isengard.postoffice.PostOfficeHub;
import com.dorratra.isengard.postoffice.PostOfficeSpecifier;
import com.dorratra.isengard.util.parameter.CheckParameter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps a post office specifier to the Route towards that PostOffice.
 */
public class RoutingTable {
    private static final Module sModule = new Module( "RoutingTable" );

    /**
     * Shared empty array passed to toArray so the result is typed Route[]. An empty table returns
     * this same instance.
     */
    private static final Route[] kNoRoutes = new Route[ 0 ];

    /**
     * Map containing PostOfficeSpecifier to Route mappings.
     */
    private final Map fTable;

    private final PostOfficeHub fHub;

    private final IModuleFeedbackChannel fFeedback;

    public RoutingTable( PostOfficeHub hub ) {
        CheckParameter.notNull( "Post Office Hub", hub );

        fHub = hub;
        fTable = new HashMap();
        fFeedback = hub.getFeedbackChannel();
    }

    public void add( Route route ) {
        fTable.put( route.getPostOffice(), route );
        this.printTable();
    }

    public Route[] getRoutes() {
        return ( Route[] ) fTable.values().toArray( kNoRoutes );
    }

    public boolean addIfNotExists( Route route ) {
        boolean added = false;

        if( !fTable.containsKey( route.getPostOffice() ) ) {
            add( route );
            added = true;
        }

        return added;
    }

    public Route getRoute( PostOfficeSpecifier postOffice ) {
        return ( Route ) fTable.get( postOffice );
    }

    /**
     * Removal is keyed on the route's post office, so it drops whatever route is held for that
     * post office, even a different Route object.
     */
    public void remove( Route route ) {
        fTable.remove( route.getPostOffice() );
        this.printTable();
    }

    /**
     * Prints the routing table.
     */
    private void printTable() {
        if( getFeedbackChannel().isTraceEnabled( sModule ) ) {
            getFeedbackChannel().trace( sModule, new StringBuilder( "Routing Table for: " ).append( fHub.getHubName() ).toString() );

            Route[] routes = getRoutes();

            int i = 0;
            // j is the 1-based label printed beside each route, while i indexes the array; three
            // routes print as [1], [2] and [3].
            for( int j = 1, n = routes.length; i < n; ++j ) {
                getFeedbackChannel().trace( sModule,
                                                        new StringBuilder( " [" ).append( j ).append( "] " ).append( routes[ i ] ).toString() );

                ++i;
            }
        }
    }

    private IModuleFeedbackChannel getFeedbackChannel() {
        return fFeedback;
    }
}
