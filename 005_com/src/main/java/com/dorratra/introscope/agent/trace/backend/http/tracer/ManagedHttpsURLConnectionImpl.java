/*
 * Wraps the JDK's internal HTTPS connection so that connect, getInputStream, getOutputStream,
 * getHeaderField and getResponseCode each report to an agent tracer around the real call. Each
 * traced method builds a probe hash from the probed class name, its own name, its JVM descriptor
 * and a tracer encoding string. It then asks the shared static agent for a parameterized tracer
 * with that hash, sets the invocation object and starts the trace. Finally it calls the superclass
 * and records the return value or thrown exception, finishing the trace before returning or
 * rethrowing. The constructor swaps in a reflectively built delegate that refers back to this
 * wrapper.
 */
package com.dorratra.introscope.agent.trace.backend.http.tracer;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IParameterizedMethodTracer;
import com.dorratra.util.HashCodeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.Proxy;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import sun.net.www.protocol.https.DelegateHttpsURLConnection;
import sun.net.www.protocol.https.Handler;
import sun.net.www.protocol.https.HttpsURLConnectionImpl;

public class ManagedHttpsURLConnectionImpl extends HttpsURLConnectionImpl
{
    /**
     * Each tracer encoding is a comma-separated list: a source marker followed by tracer specs,
     * each naming a tracer class, a name template with {protocol}, {host}, {port} or {path}
     * placeholders, and extra settings after an ampersand.
     */
    private final String tracerEncodingSource = "HttpURLConnection.java:1476";
    private final String tracerEncodingBackend = "com.dorratra.introscope.agent.trace.backend.http.tracer.HttpURLConnectionBackendTracer,name=WebService at {protocol}_//{host}_{port}&nameformatter=com.dorratra.introscope.agent.trace.backend.http.nameformatter.HttpURLConnectionNameFormatter";
    private final String tracerEncodingBlamePoint = "com.dorratra.introscope.agent.trace.backend.http.tracer.HttpURLConnectionBlamePointTracer,name=Backends|WebService at {protocol}_//{host}_{port}|Paths|{path}&nameformatter=com.dorratra.introscope.agent.trace.backend.http.nameformatter.HttpURLConnectionNameFormatter";
    private final String tracerEncodingError = "com.dorratra.introscope.agent.trace.backend.http.tracer.HttpClientMethodThrewErrorReportingTracer,name=Backends|WebService at {protocol}_//{host}_{port}|Paths|{path}:Errors Per Interval&nameformatter=com.dorratra.introscope.agent.trace.backend.http.nameformatter.HttpURLConnectionNameFormatter";
    private final String tracerEncodingCorrelation = "com.dorratra.introscope.agent.trace.correlation.http.HttpURLConnectionCorrelationTracer,name=THIS STRING IS NOT USED";
    /**
     * Only getInputStream uses this full five-part encoding; every other traced method combines
     * its own source marker with at most one extra tracer spec.
     */
    private final String tracerEncoding = tracerEncodingSource + "," + tracerEncodingBackend + "," + tracerEncodingBlamePoint + "," + tracerEncodingError + "," + tracerEncodingCorrelation;
    /**
     * Probes are keyed to the plain HTTP connection class name, not to this class, and that name
     * feeds every probe hash below.
     */
    private final String probeClassName = "sun.net.www.protocol.http.HttpURLConnection";

    @Override
    public synchronized InputStream getInputStream() throws IOException
    {
	IParameterizedMethodTracer tracer = null;
	String probeMethodName = "getInputStream";
	String probeMethodDescriptor = "()Ljava/io/InputStream;";
	// The hash is computed from the same four strings passed to the agent on the next line, so
	// editing the encoding also changes the probe key.
	int probeHashCode = calculateProbeHashCode(probeClassName, probeMethodName, probeMethodDescriptor, tracerEncoding);
	tracer = fAgent.IAgent_loadParameterizedTracer(probeHashCode, probeClassName, probeMethodName, probeMethodDescriptor, this, tracerEncoding, null);
	// The invocation object is set before startTrace so the tracer already knows the connection
	// when the trace begins.
	tracer.IMethodTracer_setInvocationObject(this);
	tracer.IMethodTracer_startTrace();
	InputStream inputStream = null;
	try
	{
	    inputStream = super.getInputStream();
	}
	catch ( IOException ex1)
	{
	    // The exception is recorded and the trace finished before rethrowing, so a failed call
	    // still closes its trace and the caller sees the same exception object.
	    tracer.IParameterizedMethodTracer_setThrownException(ex1);
	    tracer.IMethodTracer_finishTrace();
	    throw ex1;
	}
	catch ( RuntimeException ex1)
	{
	    tracer.IParameterizedMethodTracer_setThrownException(ex1);
	    tracer.IMethodTracer_finishTrace();
	    throw ex1;
	}
	// The return value is set before finishTrace so the tracer has it when the trace ends.
	tracer.IParameterizedMethodTracer_setReturnValue(inputStream);
	tracer.IMethodTracer_finishTrace();
	return inputStream;
    }

    private final String tracerEncodingSourceConnect = "HttpURLConnection.java:850";
    /**
     * connect carries only its source marker and the correlation spec, with no backend, blame
     * point or error tracers.
     */
    private final String tracerEncodingConnect = tracerEncodingSourceConnect + "," + tracerEncodingCorrelation;

    @Override
    public void connect() throws IOException
    {
	IParameterizedMethodTracer tracer = null;
	String probeMethodName = "connect";
	String probeMethodDescriptor = "()V";
	int probeHashCode = calculateProbeHashCode(probeClassName, probeMethodName, probeMethodDescriptor, tracerEncodingConnect);
	tracer = fAgent.IAgent_loadParameterizedTracer(probeHashCode, probeClassName, probeMethodName, probeMethodDescriptor, this, tracerEncodingConnect, null);
	tracer.IMethodTracer_setInvocationObject(this);
	tracer.IMethodTracer_startTrace();
	try
	{
	    super.connect();
	}
	catch ( IOException ex1)
	{
	    tracer.IParameterizedMethodTracer_setThrownException(ex1);
	    tracer.IMethodTracer_finishTrace();
	    throw ex1;
	}
	catch ( RuntimeException ex1)
	{
	    tracer.IParameterizedMethodTracer_setThrownException(ex1);
	    tracer.IMethodTracer_finishTrace();
	    throw ex1;
	}
	// connect returns nothing, so on success only finishTrace runs.
	tracer.IMethodTracer_finishTrace();
    }

    private final String tracerEncodingSourceGetOutputStream = "HttpURLConnection.java:1071";
    private final String tracerEncodingGetOutputStream = tracerEncodingSourceGetOutputStream + "," + tracerEncodingCorrelation;

    @Override
    public synchronized OutputStream getOutputStream() throws IOException
    {
	IParameterizedMethodTracer tracer = null;
	String probeMethodName = "getOutputStream";
	String probeMethodDescriptor = "()Ljava/io/OutputStream;";
	int probeHashCode = calculateProbeHashCode(probeClassName, probeMethodName, probeMethodDescriptor, tracerEncodingGetOutputStream);
	tracer = fAgent.IAgent_loadParameterizedTracer(probeHashCode, probeClassName, probeMethodName, probeMethodDescriptor, this, tracerEncodingGetOutputStream, null);
	tracer.IMethodTracer_setInvocationObject(this);
	tracer.IMethodTracer_startTrace();
	OutputStream outputStream = null;
	try
	{
	    outputStream = super.getOutputStream();
	}
	catch ( IOException ex1)
	{
	    tracer.IParameterizedMethodTracer_setThrownException(ex1);
	    tracer.IMethodTracer_finishTrace();
	    throw ex1;
	}
	catch ( RuntimeException ex1)
	{
	    tracer.IParameterizedMethodTracer_setThrownException(ex1);
	    tracer.IMethodTracer_finishTrace();
	    throw ex1;
	}
	tracer.IParameterizedMethodTracer_setReturnValue(outputStream);
	tracer.IMethodTracer_finishTrace();
	return outputStream;
    }

    private final String tracerEncodingGetHeader = "HttpURLConnection.java:2378,com.dorratra.introscope.agent.trace.backend.http.tracer.HttpStatusMsgFetcherTracer,name=THIS STRING IS NOT USED";

    @Override
    public String getHeaderField(int n)
    {
	IParameterizedMethodTracer tracer = null;
	String probeMethodName = "getHeaderField";
	String probeMethodDescriptor = "(I)Ljava/lang/String;";
	int probeHashCode = calculateProbeHashCode(probeClassName, probeMethodName, probeMethodDescriptor, tracerEncodingGetHeader);
	tracer = fAgent.IAgent_loadParameterizedTracer(probeHashCode, probeClassName, probeMethodName, probeMethodDescriptor, this, tracerEncodingGetHeader, null);
	tracer.IMethodTracer_setInvocationObject(this);
	// Parameter index 0 matches the single int argument in the descriptor (I) and is set before
	// the trace starts.
	tracer.IParameterizedMethodTracer_setParameter(0, n);
	tracer.IMethodTracer_startTrace();
	String headerField = null;
	try
	{
	    headerField = super.getHeaderField(n);
	}
	catch ( RuntimeException ex1)
	{
	    tracer.IParameterizedMethodTracer_setThrownException(ex1);
	    tracer.IMethodTracer_finishTrace();
	    throw ex1;
	}
	tracer.IParameterizedMethodTracer_setReturnValue(headerField);
	tracer.IMethodTracer_finishTrace();
	return headerField;
    }

    private final String tracerEncodingGetResponse = "HttpURLConnection.java:364,com.dorratra.introscope.agent.trace.backend.http.tracer.HttpResponseCodeFetcherTracer,name=THIS STRING IS NOT USED";

    public ManagedHttpsURLConnectionImpl(URL url, Proxy proxy, Handler handler) throws IOException
    {
	// The superclass is built from the URL alone; the proxy and handler reach the connection only
	// through the delegate created below.
	super(url);
	try
	{
	    // Replace the delegate with one that reports this instance as its outer connection
	    Class<DelegateHttpsURLConnection> cls_name = DelegateHttpsURLConnection.class;
	    // The constructor is looked up by its exact four parameter types; if the handler passed in
	    // is not an instance of the third type, newInstance throws IllegalArgumentException, which
	    // is turned into an IOException below.
	    Constructor<DelegateHttpsURLConnection> constr = cls_name.getDeclaredConstructor(URL.class, Proxy.class, sun.net.www.protocol.http.Handler.class, HttpsURLConnection.class);
	    // Lets the reflective call proceed even when the constructor is not public.
	    constr.setAccessible(true);
	    // This instance is passed as the outer connection while still under construction; its
	    // field initialisers have already run right after super(url), so the tracer encodings are
	    // set.
	    delegate = constr.newInstance(url, proxy, handler, this);
	}
	catch (NoSuchMethodException ex)
	{
	    // Every reflection failure becomes an IOException carrying the original cause, which the
	    // stream handler catches to fall back to a plain connection.
	    throw new IOException(ex);
	}
	catch (SecurityException ex)
	{
	    throw new IOException(ex);
	}
	catch (InstantiationException ex)
	{
	    throw new IOException(ex);
	}
	catch (IllegalAccessException ex)
	{
	    throw new IOException(ex);
	}
	catch (IllegalArgumentException ex)
	{
	    throw new IOException(ex);
	}
	catch (InvocationTargetException ex)
	{
	    throw new IOException(ex);
	}
    }

    @Override
    public int getResponseCode() throws IOException
    {
	IParameterizedMethodTracer tracer = null;
	String probeMethodName = "getResponseCode";
	String probeMethodDescriptor = "()I";
	int probeHashCode = calculateProbeHashCode(probeClassName, probeMethodName, probeMethodDescriptor, tracerEncodingGetResponse);
	tracer = fAgent.IAgent_loadParameterizedTracer(probeHashCode, probeClassName, probeMethodName, probeMethodDescriptor, this, tracerEncodingGetResponse, null);
	tracer.IMethodTracer_setInvocationObject(this);
	tracer.IMethodTracer_startTrace();
	// The -1 is only a starting value; on success it is overwritten, and on failure the method
	// rethrows before returning it.
	int code = -1;
	try
	{
	    code = super.getResponseCode();
	}
	catch ( IOException ex1)
	{
	    tracer.IParameterizedMethodTracer_setThrownException(ex1);
	    tracer.IMethodTracer_finishTrace();
	    throw ex1;
	}
	catch ( RuntimeException ex1)
	{
	    tracer.IParameterizedMethodTracer_setThrownException(ex1);
	    tracer.IMethodTracer_finishTrace();
	    throw ex1;
	}
	tracer.IParameterizedMethodTracer_setReturnValue(code);
	tracer.IMethodTracer_finishTrace();
	return code;
    }

    public static int calculateProbeHashCode(String probeClassName, String probeMethodName, String probeMethodDescriptor, String tracerEncoding)
    {
	// Starts at 17 and folds in the hash codes of the four strings in a fixed order, so swapping
	// arguments gives a different key; a null argument throws NullPointerException at its hashCode
	// call.
	int result = 17;
	result = HashCodeUtils.accumulateHashCode(result, probeClassName.hashCode());
	result = HashCodeUtils.accumulateHashCode(result, probeMethodName.hashCode());
	result = HashCodeUtils.accumulateHashCode(result, probeMethodDescriptor.hashCode());
	result = HashCodeUtils.accumulateHashCode(result, tracerEncoding.hashCode());
	return result;
    }

    /**
     * Shared by all instances and set once when the class loads; it stays null if the agent lookup
     * fails.
     */
    private static IAgent fAgent = null;

    static
    {
	try
	{
	    fAgent = AgentShim.getAgent();
	}
	catch ( AgentNotAvailableException ex)
	{
	    // The lookup failure is only printed, so class loading continues.
	    ex.printStackTrace();
	}
    }
}
