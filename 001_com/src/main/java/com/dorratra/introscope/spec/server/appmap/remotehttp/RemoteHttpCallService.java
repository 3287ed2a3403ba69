/*
 * Asynchronous service contract behind RemoteHttpCallClient, which obtains it from
 * MessageServiceFactory for a PostOffice. Each method mirrors one in RemoteHttpCall, but returns
 * nothing and reports through the RemoteHttpCallback passed last. The client's handler expects
 * either a response or an exception, followed or replaced by closing. It treats a close that
 * brings neither as a failed call.
 */
package com.dorratra.introscope.spec.server.appmap.remotehttp;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

import java.util.Map;

public interface RemoteHttpCallService extends IMessageService {

    public void doHead(String requestPath, Map<String, String> additionalHeaders, RemoteHttpCallback callback) throws ConnectionException;

    public void doGet(String requestPath, Map<String, String> additionalHeaders, RemoteHttpCallback callback) throws ConnectionException;

    public void doPost(String requestPath, byte[] payload, Map<String, String> additionalHeaders, RemoteHttpCallback callback) throws ConnectionException;

    public void doPut(String requestPath, byte[] payload, Map<String, String> additionalHeaders, RemoteHttpCallback callback) throws ConnectionException;

    public void doPatch(String requestPath, byte[] payload, Map<String, String> additionalHeaders, RemoteHttpCallback callback) throws ConnectionException;

    public void doDelete(String requestPath, Map<String, String> additionalHeaders, RemoteHttpCallback callback) throws ConnectionException;

    public void prepareChunkedRequest(String method, String requestPath, Map<String, String> additionalHeaders, RemoteHttpCallback callback) throws ConnectionException;

    /**
     * The client sends chunks one at a time and waits for each answer before sending the next. The
     * requestId is the one returned in the prepare response.
     */
    public void addPayloadChunk(String requestId, int chunkNo, boolean isLastChunk, byte[] data, RemoteHttpCallback callback) throws ConnectionException;
}
