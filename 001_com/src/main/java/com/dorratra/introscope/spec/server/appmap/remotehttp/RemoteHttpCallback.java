/*
 * Callback passed to RemoteHttpCallService calls. Its two-argument constructor hands the post
 * office, the RemoteHttpCallbackHandler type and a handler to the Callback superclass.
 */
package com.dorratra.introscope.spec.server.appmap.remotehttp;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.postoffice.PostOffice;

public class RemoteHttpCallback extends Callback {

    public RemoteHttpCallback() {
        super();
    }

    public RemoteHttpCallback(PostOffice po, RemoteHttpCallbackHandler request) {
        super(po, RemoteHttpCallbackHandler.class, request);
    }
}
