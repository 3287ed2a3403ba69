package com.dorratra.introscope.spec.server.beans.event2;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.postoffice.PostOffice;

public class AsyncEventResultSet extends Callback {
    private static final long serialVersionUID = -435131152300018328L;
    
    // Default constructor for deserialization. 
    // Do not attempt to use directly. 
    // Use non-default constructor defined below to create new AsyncEventResultSets.
    @Deprecated
    public AsyncEventResultSet() {
    }

    public AsyncEventResultSet(PostOffice po, AEventNotification handler) {
        super(po, IEventNotification.class, handler);
    }
}
