/*
 * Presents a WebSocket connection as a java.net.Socket, so stream-based code can use it unchanged.
 * Two pipe pairs bridge the two sides. Bytes written to getOutputStream land in a pipe that a
 * writer thread drains and sends as binary messages. Incoming messages arrive through onMessage
 * and are written into a pipe whose reading end is getInputStream. The client implementation, java
 * or netty, is chosen from a property, and both call back into onMessage and onClose. connect must
 * run before any method that touches client, such as getInetAddress, getPort, close or
 * setTcpNoDelay, because client is null until then.
 */
package com.dorratra.isengard.client.transport.websocket;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.IndexedProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.HashMap;
import java.util.Map;

/**
 * WebSocketAdapter implements a {@link Socket} using a {@link WebSocketClientImpl}.
 */

public class WebSocketAdapter extends Socket
{

    /**
     * Prefix for the Authorization header value built in connect.
     */
    private static final String kBearerToken = "Bearer ";
    private static final String kAuthorizationHeader = "Authorization";

    /**
     * The connection attempt timeout for the websocket
     */
    private static final int connectionTimeoutInSeconds = 10;

    private final IModuleFeedbackChannel           feedback;
    private final Module                           module;

    /**
     * Its timeout value is what setSoTimeout and getSoTimeout on this adapter read and write.
     */
    private final TimedPipedInputStream            isengardInputStream;  // Leads to Isengard
    private final PipedOutputStream                isengardOutputStream;

    /**
     * Drained only by the WebSocketWriter thread; callers write into it through
     * isengardOutputStream.
     */
    private final PipedInputStream                 websocketInputStream; // Comes from Isengard
    private final PipedOutputStream                websocketOutputStream;

    private final javax.net.ssl.SSLContext         sslContext;
    private final boolean                          validateHandshake;
    private final String[]                         ciphers;
    private final String[]                         protocols;
    private final boolean                          sniEnabled;
    private final java.net.URI                     uri;
    private final String                           credential;
    private final String                           implementation;

    /**
     * Null until connect; each connect call replaces it with a new implementation instance.
     */
    private WebSocketClientImpl                    client;

    private Thread                                 writerThread;

    /**
     * Internal Runnable to feed the bytes written by Isengard to the websocket connection.
     * Basically just pumps all the bytes between in and out.
     */
    private static class WebSocketWriter implements Runnable {
        private final IModuleFeedbackChannel feedback;
        private final Module                 module;
        private final InputStream            in;
        private final WebSocketClientImpl    client;

        WebSocketWriter(InputStream in, WebSocketClientImpl client, IModuleFeedbackChannel feedback, Module module) {
            this.in     = in;
            this.client = client;
            this.feedback   = feedback;
            this.module     = module;
        }

        @Override
        public void run() {
            // One read fills at most 8192 bytes, so each binary message sent carries at most 8
            // KiB.
            final int maxsize = 8 * 1024;
            byte[]    buff    = new byte[maxsize];

            // The open check only runs between reads; a blocked read returns only on data, end of
            // stream or an exception.
            while(client.isOpen()) {
                try {
                    int bytes = in.read(buff, 0, maxsize);
                    // A read of -1 means isengardOutputStream was closed (by shutdownOutput or
                    // close), which ends the loop and closes the client.
                    if (bytes >= 0) {
                        if (bytes > 0) {
                            // Checked again because the client may have closed while the read was
                            // blocked.
                            if (client.isOpen()) {
                                client.send(ByteBuffer.wrap(buff, 0, bytes));
                            }
                        }
                        continue;
                    }
                    feedback.info(module, "Isengard Input Stream closed.");
                    client.close();
                } catch (IOException e) {
                    feedback.error(module, "IOException: ", e);
                    client.close();
                }
                break;
            }
        }
    }

    public WebSocketAdapter(URI uri, IndexedProperties props, IModuleFeedbackChannel feedback, Module module) throws IOException {
        // No SSL context is given, so connect skips setSSLContext.
        this(uri, props, feedback, module, null, false, null, null);
    }

    public WebSocketAdapter(URI uri, IndexedProperties props, IModuleFeedbackChannel feedback, Module module,
            javax.net.ssl.SSLContext sslcontext, boolean validateHandshake, String[] ciphers, String[] protocols) throws IOException {
        this.feedback  = feedback;
        this.module    = module;
        this.uri       = uri;

        this.sslContext        = sslcontext;
        this.validateHandshake = validateHandshake;
        this.ciphers           = ciphers;
        this.protocols         = protocols;

        // May be null; connect adds the Authorization header only for a non-empty value.
        credential     = props.getProperty("agentManager.credential");

        // Defaults to netty; getWebSocketImplementation treats any value other than java as netty.
        implementation = props.getProperty(kAgentWebSocketImplShortPropertyKey,"netty");
        sniEnabled     = props.getBooleanProperty(kAgentWebSocketSniEnabledShortPropertyKey,true);

        // Proxy settings come from the same properties; WebSocketClientJavaImpl later asks
        // ProxySupport for the proxy.
        ProxySupport.initialize(props,getFeedbackChannel(),getModule());

        websocketOutputStream = new PipedOutputStream();
        // The pipes are connected here, before any thread uses them.
        isengardInputStream   = new TimedPipedInputStream(websocketOutputStream);
        WebSocketTransportService.registerTimedPipedInputStream(isengardInputStream); // Our simulation of SO_TIMEOUT.
        isengardOutputStream  = new PipedOutputStream();
        websocketInputStream  = new PipedInputStream(isengardOutputStream);

        client       = null;
        writerThread = null;
    }

    private WebSocketClientImpl getWebSocketImplementation(URI uri, Map<String, String> headers) {
        WebSocketClientImpl impl;
        // Exact, case-sensitive match: "Java" or "JAVA" also selects the Netty client.
        if(implementation.equals("java")) {
            impl = new WebSocketClientJavaImpl(uri,headers,this);
        }
        else {
            impl = new WebSocketClientNettyImpl(uri,headers,this);
        }
        feedback.debug(module, "Using websocket implementation class " + impl.getClass().getCanonicalName());
        return impl;
    }

    public boolean isSniEnabled() { return sniEnabled; }

    /**
     * Connect or throw.
     */
    public void connect() throws IOException, UnknownHostException {
        Map<String,String> httpHeaders = new HashMap<>();
        // For a credential of abc the request carries "Authorization: Bearer abc".
        if(credential != null && !credential.isEmpty()) {
            httpHeaders.put(kAuthorizationHeader,kBearerToken + credential);
        }

        client = getWebSocketImplementation(uri, httpHeaders);
        if(sslContext != null) {
            String host  = uri.getHost();
            int    port  = uri.getPort();
            // URI.getPort returns -1 when the URI has no explicit port, so 443 is passed instead.
            client.setSSLContext(sslContext, validateHandshake, ciphers, protocols, host, (port > 0 ? port : 443));
        }

        // 10 seconds times 1000 gives a 10000 ms limit for the connect attempt.
        client.connect(connectionTimeoutInSeconds * 1000);
        // The client may return from connect without throwing when the attempt times out or is
        // interrupted, so openness decides success here.
        if(client.isOpen()) {
            writerThread = new Thread(new WebSocketWriter(websocketInputStream, client, feedback, module),"Websocket Adapter Writer");
            writerThread.start();
        }
        else {
            feedback.error(module, "WebSocket connection attempt timed out: " + uri);
            throw new IOException("WebSocket connection attempt timed out: " + uri);
        }
    }

    /**
     * Called by the client implementations on their receive threads. A piped write blocks while
     * the pipe buffer is full, until the reader of getInputStream drains it, so a slow reader
     * holds up delivery.
     */
    public void onMessage(ByteBuffer bytes) {
        try {
            if(bytes.hasArray()) {
                // Heap buffers are written straight from the backing array, starting at
                // arrayOffset plus position; direct buffers go through a channel instead.
                websocketOutputStream.write(bytes.array(), bytes.arrayOffset() + bytes.position(), bytes.remaining());
            }
            else {
                WritableByteChannel channel  = Channels.newChannel(websocketOutputStream);
                channel.write(bytes);
            }
            // Flushing wakes any reader blocked on getInputStream.
            websocketOutputStream.flush();
        } catch (IOException e) {
            // The failure is logged and not rethrown, so the client keeps running after the read
            // end has gone away.
            feedback.error(module, "Cannot write to Isengard");
            feedback.debug(module, "IOException: ",e);
        }
    }

    public boolean isConnected() {
        // False before connect, because client is still null then.
        return (client != null) && (client.isOpen());
    }

    public InputStream getInputStream() throws IOException {
        return isengardInputStream;
    }

    public OutputStream getOutputStream() throws IOException {
        return isengardOutputStream;
    }

    public InetAddress getInetAddress() {
        // Requires connect to have run; client is null before that.
        return client.getInetAddress();
    }

    public int getPort() {
        return client.getPort();
    }

    public void shutdownOutput() throws IOException {
        // Closing the write side makes the writer thread read -1 and close the client.
        isengardOutputStream.close();
    }

    public void shutdownInput() throws IOException {
        // Readers of getInputStream get end of stream once they have consumed the bytes still
        // buffered.
        websocketOutputStream.close();
    }

    public void close() throws IOException {
        // The client is closed first; closing the output pipe afterwards also ends the writer
        // loop.
        client.close();
        isengardOutputStream.close();
    }

    /**
     * Called by the client implementations when the connection ends, possibly more than once, so a
     * failed close is ignored.
     */
    public void onClose() {
        try {
            websocketOutputStream.close();
        } catch(IOException ioe) {
            // Ignored; the stream may already be closed.
        }
    }

    @Override
    public String toString() {
        return "websocket: " + uri;
    }

    /**
     * Only the pipe's timeout changes; the client's own socket timeout is left alone.
     */
    public synchronized void setSoTimeout(int timeout) throws SocketException {
        isengardInputStream.setSoTimeout(timeout);
    }

    public void setTcpNoDelay(boolean on) throws SocketException {
        // Requires connect to have run, as client is null before then.
        client.setTcpNoDelay(on);
    }

    public synchronized int getSoTimeout() throws SocketException {
        return isengardInputStream.getSoTimeout();
    }

    public IModuleFeedbackChannel getFeedbackChannel() {
        return feedback;
    }

    public Module getModule() {
        return module;
    }

    //-------------------------------------------------------------------------------------------
    // Websocket specific properties.
    //-------------------------------------------------------------------------------------------
    /**
     * Can be "netty" or "java".
     */
    public static final String kAgentWebSocketImplShortPropertyKey       = "agentManager.websocket.impl";

    /**
     * "agentManager.websocket.sni.enabled=<true|false>" enables/disables websocket server name indication (default: true)
     */
    public static final String kAgentWebSocketSniEnabledShortPropertyKey = "agentManager.websocket.sni.enabled";
}
