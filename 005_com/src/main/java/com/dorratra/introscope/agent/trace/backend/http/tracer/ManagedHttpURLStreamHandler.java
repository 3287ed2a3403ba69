/*
 * Hands out traced HTTP connections. The two-argument openConnection returns a
 * ManagedHttpURLConnection built on the wrapped JDK handler, and falls back to the superclass
 * connection if building one throws.
 */
package com.dorratra.introscope.agent.trace.backend.http.tracer;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import sun.net.www.protocol.http.Handler;

public class ManagedHttpURLStreamHandler extends sun.net.www.protocol.http.Handler {

    private final IModuleFeedbackChannel feedback;
    private final Module module =  new Module("ManagedHttpsURLStreamHandler");
    private final sun.net.www.protocol.http.Handler handler;

    public ManagedHttpURLStreamHandler(URLStreamHandler handler, IModuleFeedbackChannel feedback) {
        this.handler = (Handler) handler;
        this.feedback = feedback;
    }

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        return super.openConnection(u);
    }

    @Override
    protected URLConnection openConnection(URL u, Proxy p) throws IOException {
        try {
            // The wrapped handler, not this one, is given to the new connection.
            return new ManagedHttpURLConnection(u, p, handler);
        } catch (Exception e) {
            // A failure is only logged at debug level. The caller then receives an ordinary,
            // untraced connection from the superclass.
            feedback.debug(module, "Failed to create ManagedHttpURLConnectionImpl", e);
        }
        // fall back to the default connection
        return super.openConnection(u, p);
    }

}
