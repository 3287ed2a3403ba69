/*
 * Turns the asynchronous RemoteHttpCallService, obtained through the post office, into blocking
 * HTTP calls. Every request builds a fresh one-shot wrapper whose callback handler stores a
 * response or an exception and then releases a latch. The calling thread waits on that latch for
 * up to awaitTimeout seconds, closes the callback, and then returns the response or rethrows.
 * POST, PUT and PATCH bodies longer than notChunkedLimit bytes go through doChunkedCall instead:
 * one prepare call yields a requestId, and the body is then sent in chunkSize pieces through
 * addPayloadChunk, each blocking in the same way.
 */
package com.dorratra.introscope.spec.server.appmap.remotehttp;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.isengard.postoffice.PostOffice;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RemoteHttpCallClient implements RemoteHttpCall {
    /**
     * 512 * 1024 = 524288 bytes. Only bodies strictly longer than the limit are chunked, so a body
     * of exactly 524288 bytes is sent in one call.
     */
    public static final int MAX_NOT_CHUNKED_PAYLOAD_SIZE_DEFAULT = 512 * 1024;
    public static final int CHUNK_SIZE_DEFAULT = 512 * 1024;
    
    /**
     * Measured in seconds, because call() waits with TimeUnit.SECONDS; the single-argument
     * constructor therefore waits up to three minutes per call.
     */
    private static final int DEFAULT_AWAIT_TIMEOUT = 180;
    /**
     * Captures the quoted value after a "requestId" key. It allows anything but ':' before the
     * colon and anything but '"' before the opening quote, so for the body {"requestId" : "r42"},
     * group 1 is r42.
     */
    private static final Pattern REQUESTID_PATTERN = Pattern.compile("\"requestId\"[^:]*:[^\"]*\"([^\"]*)\"");

    private final int awaitTimeout;
    private final RemoteHttpCallService remoteHttpCallService;
    private final PostOffice postOffice;
    private final int notChunkedLimit, chunkSize;

    public RemoteHttpCallClient(PostOffice postOffice, int awaitTimeout) throws ConnectionException, ServiceException {
        this(postOffice, awaitTimeout, MAX_NOT_CHUNKED_PAYLOAD_SIZE_DEFAULT, CHUNK_SIZE_DEFAULT);
    }
    
    public RemoteHttpCallClient(PostOffice postOffice, int awaitTimeout, int notChunkedLimit, int chunkSize) throws ConnectionException, ServiceException {
        this.postOffice = postOffice;
        this.awaitTimeout = awaitTimeout;
        this.notChunkedLimit = notChunkedLimit;
        this.chunkSize = chunkSize;
        // Runs last so that postOffice, which getRemoteHttpCallService reads, is already assigned.
        // A ConnectionException or ServiceException here aborts construction.
        this.remoteHttpCallService = getRemoteHttpCallService();
    }

    /**
     * Protected so a subclass can supply another service. It is invoked from the constructor,
     * before any subclass field initializers have run.
     */
    protected RemoteHttpCallService getRemoteHttpCallService() throws ConnectionException, ServiceException {
        return MessageServiceFactory.getService(postOffice, RemoteHttpCallService.class);
    }

    public RemoteHttpCallClient(PostOffice po) throws ConnectionException, ServiceException {
        this(po, DEFAULT_AWAIT_TIMEOUT);
    }

    /**
     * Each instance serves exactly one request. Its latch starts at 1 and cannot be reset, so a
     * second await would return at once.
     */
    private abstract class RemoteHttpResponseWrapper {

        /**
         * Whichever of closing, handleResponse or handleException counts down first releases the
         * waiter. Later signals leave the latch at zero, though they can still store a value.
         */
        final CountDownLatch callbackLatch = new CountDownLatch(1);
        /**
         * Atomic holders let whichever thread runs the handler pass its result to the thread
         * waiting in call().
         */
        final AtomicReference<RemoteHttpResponse> returnValue = new AtomicReference<RemoteHttpResponse>();
        final AtomicReference<Exception> exceptionValue = new AtomicReference<Exception>();
        RemoteHttpCallback tpCallback;

        private RemoteHttpResponseWrapper() {
            tpCallback = new RemoteHttpCallback(postOffice,
                    new RemoteHttpCallbackHandler() {
                @Override
                public void closing() throws ConnectionException {
                    callbackLatch.countDown();
                }

                @Override
                public void handleResponse(RemoteHttpResponse response) throws ConnectionException {
                    returnValue.set(response);
                    callbackLatch.countDown();
                }

                @Override
                public void handleException(Exception exception) throws ConnectionException {
                    exceptionValue.set(exception);
                    callbackLatch.countDown();
                }
            });
        }

        /**
         * The finally block closes the callback in every case: when doCall throws, when the wait
         * times out or is interrupted, or when a signal arrives. After that, a stored exception
         * takes precedence over any stored response.
         */
        public RemoteHttpResponse call() throws ConnectionException {
            try {
                doCall(tpCallback);
                try {
                    // await returns false when awaitTimeout seconds pass with no signal, and that
                    // case becomes a ConnectionException.
                    if (!callbackLatch.await(awaitTimeout, TimeUnit.SECONDS)) {
                        throw new ConnectionException("Callback timed out in " + awaitTimeout);
                    }
                } catch (InterruptedException e) {
                    throw new ConnectionException("Callback interrupted" + e.getMessage(), e);
                }
            } finally {
                tpCallback.close();
            }
            // A remote failure reported through handleException is rethrown wrapped, keeping its
            // message and the original exception as the cause.
            Exception e = exceptionValue.get();
            if (e != null) {
                throw new ConnectionException(e.getMessage(), e);
            }
            return doReturn();
        }

        protected abstract void doCall(RemoteHttpCallback tpCallback) throws ConnectionException;

        protected RemoteHttpResponse doReturn() throws ConnectionException {
            RemoteHttpResponse remoteHttpResponse = returnValue.get();
            if (remoteHttpResponse == null) {
                throw new ConnectionException("Callback closed before returned result");
            }
            return remoteHttpResponse;
        }
    }

    @Override
    public RemoteHttpResponse doHead(final String requestPath, final Map<String, String> additionalHeaders) throws ConnectionException {
        RemoteHttpResponseWrapper wrapper = new RemoteHttpResponseWrapper() {

            @Override
            protected void doCall(RemoteHttpCallback tpCallback) throws ConnectionException {
                remoteHttpCallService.doHead(requestPath, additionalHeaders, tpCallback);
            }
        };
        return wrapper.call();
    }

    @Override
    public RemoteHttpResponse doGet(final String requestPath, final Map<String, String> additionalHeaders) throws ConnectionException {
        RemoteHttpResponseWrapper wrapper = new RemoteHttpResponseWrapper() {
            @Override
            protected void doCall(RemoteHttpCallback tpCallback) throws ConnectionException {
                remoteHttpCallService.doGet(requestPath, additionalHeaders, tpCallback);
            }
        };
        return wrapper.call();
    }

    /**
     * Convenience overload that is not in the interface. It encodes the string as UTF-8, and the
     * resulting bytes may take the chunked path. A null payload throws NullPointerException.
     */
    public RemoteHttpResponse doPost(String requestPath, String payload, Map<String, String> additionalHeaders) throws ConnectionException, UnsupportedEncodingException {
        return doPost(requestPath, payload.getBytes("UTF-8"), additionalHeaders);
    }

    @Override
    public RemoteHttpResponse doPost(final String requestPath, final byte[] payload, final Map<String, String> additionalHeaders) throws ConnectionException {
        // With the default limit, a 600000-byte body exceeds 524288 and goes through
        // doChunkedCall; a body at or under the limit is sent in a single service call.
        if (payload.length > notChunkedLimit) {
            return doChunkedCall("POST", requestPath, payload, additionalHeaders);
        }
        RemoteHttpResponseWrapper wrapper = new RemoteHttpResponseWrapper() {
            @Override
            protected void doCall(RemoteHttpCallback tpCallback) throws ConnectionException {
                remoteHttpCallService.doPost(requestPath, payload, additionalHeaders, tpCallback);
            }
        };
        return wrapper.call();
    }

    public RemoteHttpResponse doPut(String requestPath, String payload, Map<String, String> additionalHeaders) throws ConnectionException, UnsupportedEncodingException {
        return doPut(requestPath, payload.getBytes("UTF-8"), additionalHeaders);
    }

    @Override
    public RemoteHttpResponse doPut(final String requestPath, final byte[] payload, final Map<String, String> additionalHeaders) throws ConnectionException {
        if (payload.length > notChunkedLimit) {
            return doChunkedCall("PUT", requestPath, payload, additionalHeaders);
        }
        RemoteHttpResponseWrapper wrapper = new RemoteHttpResponseWrapper() {
            @Override
            protected void doCall(RemoteHttpCallback tpCallback) throws ConnectionException {
                remoteHttpCallService.doPut(requestPath, payload, additionalHeaders, tpCallback);
            }
        };
        return wrapper.call();
    }

    public RemoteHttpResponse doPatch(String requestPath, String payload, Map<String, String> additionalHeaders) throws ConnectionException, UnsupportedEncodingException {
        return doPatch(requestPath, payload.getBytes("UTF-8"), additionalHeaders);
    }

    @Override
    public RemoteHttpResponse doPatch(final String requestPath, final byte[] payload, final Map<String, String> additionalHeaders) throws ConnectionException {
        if (payload.length > notChunkedLimit) {
            return doChunkedCall("PATCH", requestPath, payload, additionalHeaders);
        }
        RemoteHttpResponseWrapper wrapper = new RemoteHttpResponseWrapper() {
            @Override
            protected void doCall(RemoteHttpCallback tpCallback) throws ConnectionException {
                remoteHttpCallService.doPatch(requestPath, payload, additionalHeaders, tpCallback);
            }
        };
        return wrapper.call();
    }

    @Override
    public RemoteHttpResponse doDelete(final String requestPath, final Map<String, String> additionalHeaders) throws ConnectionException {
        RemoteHttpResponseWrapper wrapper = new RemoteHttpResponseWrapper() {
            @Override
            protected void doCall(RemoteHttpCallback tpCallback) throws ConnectionException {
                remoteHttpCallService.doDelete(requestPath, additionalHeaders, tpCallback);
            }
        };
        return wrapper.call();
    }

    /**
     * Opens a chunked request without a body. doChunkedCall expects HTTP 200 and a body containing
     * the requestId.
     */
    @Override
    public RemoteHttpResponse prepareChunkedRequest(final String method, final String requestPath, final Map<String, String> additionalHeaders) throws ConnectionException {
        RemoteHttpResponseWrapper wrapper = new RemoteHttpResponseWrapper() {
            @Override
            protected void doCall(RemoteHttpCallback tpCallback) throws ConnectionException {
                remoteHttpCallService.prepareChunkedRequest(method, requestPath, additionalHeaders, tpCallback);
            }
        };
        return wrapper.call();
    }
    
    @Override
    public RemoteHttpResponse addPayloadChunk(final String requestId, final int chunkNo, final boolean isLastChunk, final byte[] chunk) throws ConnectionException {
        // Each chunk is a separate blocking round trip, with its own callback and its own timeout.
        RemoteHttpResponseWrapper wrapper = new RemoteHttpResponseWrapper() {
            @Override
            protected void doCall(RemoteHttpCallback tpCallback) throws ConnectionException {
                remoteHttpCallService.addPayloadChunk(requestId, chunkNo, isLastChunk, chunk, tpCallback);
            }
        };
        return wrapper.call();
    }

    /**
     * A prepare response that is null or not 200 is returned unchanged, and no chunks are sent. A
     * 200 response without a requestId throws ConnectionException.
     */
    private RemoteHttpResponse doChunkedCall(String method, String requestPath, byte[] payload, Map<String, String> additionalHeaders) throws ConnectionException {
        RemoteHttpResponse response = prepareChunkedRequest(method, requestPath, additionalHeaders);
        if (response != null && response.getHttpCode() == 200) {
            // new String without a charset decodes the body with the platform default charset.
            Matcher matcher = REQUESTID_PATTERN.matcher(new String(response.getResponseBody()));
            if (matcher.find()) {
                String requestId = matcher.group(1);
                // Ceiling division. A 1200000-byte body with 524288-byte chunks gives 2 full
                // chunks plus a remainder of 151424, so 3 chunks cover [0,524288),
                // [524288,1048576) and [1048576,1200000).
                int numOfChunks = payload.length / chunkSize;
                if ((payload.length % chunkSize) > 0) {
                    numOfChunks++;
                }
                for (int i = 0; i < numOfChunks;  i++) {
                    byte[] chunk = getSubRange(payload, i * chunkSize, Math.min((i + 1) * chunkSize, payload.length));
                    // Only the chunk at index numOfChunks - 1 is flagged as last; for example,
                    // index 2 of 3.
                    boolean isLastChunk = (i + 1) >= numOfChunks;
                    response = addPayloadChunk(requestId, i, isLastChunk, chunk);
                    // Every chunk but the last must be answered with 202 for sending to continue.
                    // Any other code, or a null response, stops the loop and is returned as the
                    // result. The last chunk's response is returned whatever its code.
                    if (response != null && response.getHttpCode() == 202) {
                        continue;
                    } else {
                        break;
                    }
                }
            } else {
                throw new ConnectionException("Server returned unexpected response, cannot extract requestId");
            }
        }
        return response;
    }
    
    /**
     * Copies original[from, to) into a new array. The Math.min keeps the read inside original when
     * to passes its end, and any remaining slots stay zero.
     */
    private static byte[] getSubRange(byte[] original, int from, int to) {
        int newLength = to - from;
        byte[] copy = new byte[newLength];
        System.arraycopy(original, from, copy, 0,
                         Math.min(original.length - from, newLength));
        return copy;
    }
}
