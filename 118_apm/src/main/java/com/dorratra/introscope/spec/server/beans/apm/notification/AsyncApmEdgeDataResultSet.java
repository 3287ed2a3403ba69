package com.dorratra.introscope.spec.server.beans.apm.notification;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * Asynchronous result set for edges to be sent to the caller over multiple calls.
 * 
 */
public class AsyncApmEdgeDataResultSet extends Callback {


    /**
     * Default constructor.
     * 
     * @deprecated
     */
    @Deprecated
    public AsyncApmEdgeDataResultSet() {}


    /**
     * @param theCOL the post office
     * @param theAReconciliationNotification the handler that receives the edge notifications
     */
    public AsyncApmEdgeDataResultSet(PostOffice theCOL, AApmEdgeDataNotification theAReconciliationNotification) {
        // The callback is typed as IApmEdgeDataNotification. The handler is the no-op base class,
        // so any method it does not override is ignored.
        super(theCOL, IApmEdgeDataNotification.class, theAReconciliationNotification);
    }

}
