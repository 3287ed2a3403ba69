/*
 * Serves HTTPS URLs with traced connections: opening with a proxy builds a
 * ManagedHttpsURLConnectionImpl from the URL, the proxy and the wrapped handler. On any failure it
 * logs a debug message to the feedback channel and falls back to the superclass connection.
 */
package com.dorratra.introscope.agent.trace.backend.http.tracer;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import sun.net.www.protocol.https.Handler;

public class ManagedHttpsURLStreamHandler extends Handler
{

    private final Module module = new Module("ManagedHttpsURLStreamHandler");
    private final Handler handler;
    private final IModuleFeedbackChannel feedback;

    public ManagedHttpsURLStreamHandler(final URLStreamHandler handler, IModuleFeedbackChannel feedback)
    {
	// The cast throws ClassCastException at construction if the given handler is not this Handler
	// type.
	this.handler = (Handler) handler;
	this.feedback = feedback;
    }

    @Override
    protected URLConnection openConnection(URL u) throws IOException
    {
	return super.openConnection(u);
    }

    @Override
    protected URLConnection openConnection(URL u, Proxy p) throws IOException
    {
	try
	{
	    return new ManagedHttpsURLConnectionImpl(u, p, handler);
	}
	catch (Exception e)
	{
	    feedback.debug(module, "Failed to create ManagedHttpsURLConnectionImpl", e);
	    return super.openConnection(u, p);
	}
    }

}
