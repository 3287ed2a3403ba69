/*
 * Receives the outcome of a remote HTTP call, with one method for success and one for failure.
 * closing() comes from ICallback, as RemoteHttpCallClient's handler overrides it.
 */
package com.dorratra.introscope.spec.server.appmap.remotehttp;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

public interface RemoteHttpCallbackHandler extends ICallback {

    public void handleResponse(RemoteHttpResponse response) throws ConnectionException;

    public void handleException(Exception exception) throws ConnectionException;
}
