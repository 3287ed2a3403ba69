/*
 * Blocking client contract for issuing HTTP requests through a message service. Each method takes
 * a request path and extra headers, and returns the response or throws ConnectionException. Large
 * bodies can instead be sent in parts: open the request with prepareChunkedRequest, then pass
 * numbered pieces to addPayloadChunk.
 */
package com.dorratra.introscope.spec.server.appmap.remotehttp;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

import java.util.Map;

public interface RemoteHttpCall extends IMessageService {

    public RemoteHttpResponse doHead(String requestPath, Map<String, String> additionalHeaders) throws ConnectionException;

    public RemoteHttpResponse doGet(String requestPath, Map<String, String> additionalHeaders) throws ConnectionException;

    public RemoteHttpResponse doPost(String requestPath, byte[] payload, Map<String, String> additionalHeaders) throws ConnectionException;

    public RemoteHttpResponse doPut(String requestPath, byte[] payload, Map<String, String> additionalHeaders) throws ConnectionException;

    public RemoteHttpResponse doPatch(String requestPath, byte[] payload, Map<String, String> additionalHeaders) throws ConnectionException;

    public RemoteHttpResponse doDelete(String requestPath, Map<String, String> additionalHeaders) throws ConnectionException;
    
    public RemoteHttpResponse prepareChunkedRequest(String method, String requestPath, Map<String, String> additionalHeaders) throws ConnectionException;
    
    /**
     * In RemoteHttpCallClient, the requestId is taken from the prepare response body, chunkNo
     * starts at 0, and isLastChunk marks the final piece.
     */
    public RemoteHttpResponse addPayloadChunk(String requestId, int chunkNo, boolean isLastChunk, byte[] data) throws ConnectionException;
}
