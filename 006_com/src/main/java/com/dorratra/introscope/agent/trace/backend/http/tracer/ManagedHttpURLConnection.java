/*
 * Subclasses the JDK's internal HTTP connection so that connect, getInputStream, getOutputStream,
 * getResponseCode and getHeaderField(int) each report to the agent held in a static field. Each
 * override builds a probe hash from the probed class name, method name, JVM descriptor and a
 * tracer encoding string. It then asks the agent for a parameterized tracer with those same
 * values, sets this connection as the invocation object and starts the trace. After calling the
 * superclass method it records either the return value or the thrown exception before finishing
 * the trace. The static initializer must have set the agent before any override runs.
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
import java.net.Proxy;
import java.net.URL;

import sun.net.www.protocol.http.Handler;
import sun.net.www.protocol.http.HttpURLConnection;

public class ManagedHttpURLConnection extends sun.net.www.protocol.http.HttpURLConnection {

	/**
	 * Set once in the static initializer and shared by every instance.
	 */
	private static IAgent fAgent;
	private final String tracerEncodingSource = "HttpURLConnection.java:1476";
	private final String tracerEncodingBackend = "com.dorratra.introscope.agent.trace.backend.http.tracer.HttpURLConnectionBackendTracer,name=WebService at {protocol}_//{host}_{port}&nameformatter=com.dorratra.introscope.agent.trace.backend.http.nameformatter.HttpURLConnectionNameFormatter";
	private final String tracerEncodingBlamePoint = "com.dorratra.introscope.agent.trace.backend.http.tracer.HttpURLConnectionBlamePointTracer,name=Backends|WebService at {protocol}_//{host}_{port}|Paths|{path}&nameformatter=com.dorratra.introscope.agent.trace.backend.http.nameformatter.HttpURLConnectionNameFormatter";
	private final String tracerEncodingError = "com.dorratra.introscope.agent.trace.backend.http.tracer.HttpClientMethodThrewErrorReportingTracer,name=Backends|WebService at {protocol}_//{host}_{port}|Paths|{path}:Errors Per Interval&nameformatter=com.dorratra.introscope.agent.trace.backend.http.nameformatter.HttpURLConnectionNameFormatter";
	private final String tracerEncodingCorrelation = "com.dorratra.introscope.agent.trace.correlation.http.HttpURLConnectionCorrelationTracer,name=THIS STRING IS NOT USED";
	/**
	 * Joins five parts with commas: a source marker, then four tracer entries, each a tracer class
	 * name followed by name and optional nameformatter settings. Only getInputStream uses this
	 * combined encoding; the other overrides pass their own shorter strings.
	 */
	private final String tracerEncoding = tracerEncodingSource + "," + tracerEncodingBackend + "," + tracerEncodingBlamePoint + "," + tracerEncodingError + "," + tracerEncodingCorrelation;
	/**
	 * Probes are keyed to the superclass name, not this subclass, so the hash and the tracer
	 * lookup both describe the JDK class.
	 */
	private final String probeClassName = "sun.net.www.protocol.http.HttpURLConnection";
	
	@Override
	public synchronized InputStream getInputStream() throws IOException {
		
		IParameterizedMethodTracer tracer = null;
		String probeMethodName = "getInputStream";
		String probeMethodDescriptor = "()Ljava/io/InputStream;";
		
		 // The hash is built from the same four strings later passed to the agent, so editing an
		 // encoding string also changes the probe hash.
		 int probeHashCode = calculateProbeHashCode(
				 probeClassName, probeMethodName, probeMethodDescriptor, tracerEncoding);
		 
		 tracer = 
			 fAgent.IAgent_loadParameterizedTracer(
					 probeHashCode,
					 probeClassName,
					 probeMethodName,
					 probeMethodDescriptor,
					 this,
					 tracerEncoding,
					 null);

		 // Both the invocation object and, where used, parameters are set before startTrace, and
		 // finishTrace is then called once on whichever path leaves the method.
		 tracer.IMethodTracer_setInvocationObject(this);
		 tracer.IMethodTracer_startTrace();
		 
		 InputStream retVal = null;

		 // Each catch records the exception and finishes the trace, then rethrows the same object,
		 // so callers see the original exception unchanged.
		 try {
			 retVal = super.getInputStream();

		 } catch (IOException e) {
			 tracer.IParameterizedMethodTracer_setThrownException(e);
			 tracer.IMethodTracer_finishTrace();
			 throw e;
		 } catch (RuntimeException e) {
			 tracer.IParameterizedMethodTracer_setThrownException(e);
			 tracer.IMethodTracer_finishTrace();
			 throw e;
		 }
		 // On success the stream is recorded as the return value before the trace is finished.
		 tracer.IParameterizedMethodTracer_setReturnValue(retVal);
		 tracer.IMethodTracer_finishTrace();
		 
		 return retVal;
	}

	 private final String tracerEncodingSourceConnect = "HttpURLConnection.java:850";
	 /**
	  * Holds only the correlation tracer entry after its own source marker, unlike the combined
	  * encoding used by getInputStream.
	  */
	 private final String tracerEncodingConnect = tracerEncodingSourceConnect + "," +
	       "com.dorratra.introscope.agent.trace.correlation.http.HttpURLConnectionCorrelationTracer,name=THIS STRING IS NOT USED";

   @Override
   public void connect() throws IOException {
     IParameterizedMethodTracer tracer = null;
     String probeMethodName = "connect";
     String probeMethodDescriptor = "()V";

     int probeHashCode = calculateProbeHashCode(
         probeClassName, probeMethodName, probeMethodDescriptor, tracerEncodingConnect);
      
      tracer = 
        fAgent.IAgent_loadParameterizedTracer(
            probeHashCode, 
            probeClassName, 
            probeMethodName, 
            probeMethodDescriptor, 
            this, 
            tracerEncodingConnect, 
            null);

      tracer.IMethodTracer_setInvocationObject(this);
      tracer.IMethodTracer_startTrace();
      
      try {
        // connect returns nothing, so the success path only finishes the trace and records no
        // return value.
        super.connect();
         
      } catch (IOException e) {
        tracer.IParameterizedMethodTracer_setThrownException(e);
        tracer.IMethodTracer_finishTrace();
        throw e;
      } catch (RuntimeException e) {
        tracer.IParameterizedMethodTracer_setThrownException(e);
        tracer.IMethodTracer_finishTrace();
        throw e;
      }
      tracer.IMethodTracer_finishTrace();
      return;
	}

   private final String tracerEncodingSourceGetOutputStream = "HttpURLConnection.java:1071";
   /**
    * Same shape as the connect encoding: source marker plus the correlation tracer entry.
    */
   private final String tracerEncodingGetOutputStream = tracerEncodingSourceGetOutputStream + "," +
         "com.dorratra.introscope.agent.trace.correlation.http.HttpURLConnectionCorrelationTracer,name=THIS STRING IS NOT USED";
  
   @Override
   public synchronized OutputStream getOutputStream() throws IOException {
      
      IParameterizedMethodTracer tracer = null;
      String probeMethodName = "getOutputStream";
      String probeMethodDescriptor = "()Ljava/io/OutputStream;";

      int probeHashCode = calculateProbeHashCode(
          probeClassName, probeMethodName, probeMethodDescriptor, tracerEncodingGetOutputStream);
       
       tracer = 
         fAgent.IAgent_loadParameterizedTracer(
             probeHashCode, 
             probeClassName, 
             probeMethodName, 
             probeMethodDescriptor, 
             this, 
             tracerEncodingGetOutputStream, 
             null);

       tracer.IMethodTracer_setInvocationObject(this);
       tracer.IMethodTracer_startTrace();
       
       OutputStream retVal = null;

       try {
          retVal = super.getOutputStream();
          
       } catch (IOException e) {
         tracer.IParameterizedMethodTracer_setThrownException(e);
         tracer.IMethodTracer_finishTrace();
         throw e;
       } catch (RuntimeException e) {
         tracer.IParameterizedMethodTracer_setThrownException(e);
         tracer.IMethodTracer_finishTrace();
         throw e;
       }
       tracer.IParameterizedMethodTracer_setReturnValue(retVal);
       tracer.IMethodTracer_finishTrace();
       
       return retVal;
   }
   
   /**
    * A single tracer entry, with the source marker written into the same literal rather than
    * concatenated.
    */
   private final String tracerEncodingGetHeader = "HttpURLConnection.java:2378,com.dorratra.introscope.agent.trace.backend.http.tracer.HttpStatusMsgFetcherTracer,name=THIS STRING IS NOT USED";
   @Override
   public String getHeaderField(int n) {
   // Traced so the status message can be taken from the status line (header field 0)
    
    IParameterizedMethodTracer tracer = null;
    String probeMethodName = "getHeaderField";
    String probeMethodDescriptor = "(I)Ljava/lang/String;";

    int probeHashCode = calculateProbeHashCode(
        probeClassName, probeMethodName, probeMethodDescriptor, tracerEncodingGetHeader);
     
     tracer = 
       fAgent.IAgent_loadParameterizedTracer(
           probeHashCode, 
           probeClassName, 
           probeMethodName, 
           probeMethodDescriptor, 
           this, 
           tracerEncodingGetHeader, 
           null);

     tracer.IMethodTracer_setInvocationObject(this);
     // The requested index n is stored as parameter 0 before the trace starts, so the tracer
     // receives it together with the result.
     tracer.IParameterizedMethodTracer_setParameter(0, n);
     tracer.IMethodTracer_startTrace();
     
     String retVal = null;

     // getHeaderField declares no IOException, so only RuntimeException needs to be recorded and
     // rethrown here.
     try {
        retVal = super.getHeaderField(n);
        
     } catch (RuntimeException e) {
       tracer.IParameterizedMethodTracer_setThrownException(e);
       tracer.IMethodTracer_finishTrace();
       throw e;
     }
     tracer.IParameterizedMethodTracer_setReturnValue(retVal);
     tracer.IMethodTracer_finishTrace();
     
     return retVal; 
   }

	  static {
	    // Runs once when the class loads; if the agent is not available the stack trace is printed
	    // and fAgent keeps its default null.
	    try {
	      fAgent = AgentShim.getAgent();
	    } catch (AgentNotAvailableException e) {
	      e.printStackTrace();
	    }
	  }
	 
   private final String tracerEncodingGetResponse = "HttpURLConnection.java:364,com.dorratra.introscope.agent.trace.backend.http.tracer.HttpResponseCodeFetcherTracer,name=THIS STRING IS NOT USED";
   @Override
   public int getResponseCode() throws IOException {
     
     IParameterizedMethodTracer tracer = null;
     String probeMethodName = "getResponseCode";
     String probeMethodDescriptor = "()I";

     int probeHashCode = calculateProbeHashCode(
         probeClassName, probeMethodName, probeMethodDescriptor, tracerEncodingGetResponse);
      
      tracer = 
        fAgent.IAgent_loadParameterizedTracer(
            probeHashCode, 
            probeClassName, 
            probeMethodName, 
            probeMethodDescriptor, 
            this, 
            tracerEncodingGetResponse, 
            null);

      tracer.IMethodTracer_setInvocationObject(this);
      tracer.IMethodTracer_startTrace();
      
      // The 0 is only a starting value: it is replaced on success, and the exception paths rethrow
      // without returning it.
      int retVal = 0;

      try {
         retVal = super.getResponseCode();
         
      } catch (IOException e) {
        tracer.IParameterizedMethodTracer_setThrownException(e);
        tracer.IMethodTracer_finishTrace();
        throw e;
      } catch (RuntimeException e) {
        tracer.IParameterizedMethodTracer_setThrownException(e);
        tracer.IMethodTracer_finishTrace();
        throw e;
      }
      tracer.IParameterizedMethodTracer_setReturnValue(retVal);
      tracer.IMethodTracer_finishTrace();
      
      return retVal;
   }

	/**
	 * The constructors only forward to the matching superclass constructors; tracing begins only
	 * when one of the overridden methods is called.
	 */
	public ManagedHttpURLConnection(URL u, Handler handler) throws IOException {
		super(u, handler);
	}

	public ManagedHttpURLConnection(URL url, Proxy proxy, Handler handler) throws IOException {
		super(url, proxy, handler);
	}

	public ManagedHttpURLConnection(URL url, Proxy proxy) throws IOException {
		super(url, proxy);
	}

	public ManagedHttpURLConnection(URL u, String host, int port) throws IOException {
		super(u, host, port);
	}

	/**
	 * Starts from 17 and folds in the hash codes of class name, method name, descriptor and
	 * encoding, in that order, through HashCodeUtils.accumulateHashCode. The order matters, since
	 * each step feeds the previous result forward, and a null argument fails on its hashCode call.
	 */
	public static int calculateProbeHashCode(String probeClassName, String probeMethodName, String probeMethodDescriptor, String tracerEncoding) {
		int result=17;
		result = HashCodeUtils.accumulateHashCode(result, probeClassName.hashCode());
		result = HashCodeUtils.accumulateHashCode(result, probeMethodName.hashCode());
		result = HashCodeUtils.accumulateHashCode(result, probeMethodDescriptor.hashCode());
		result = HashCodeUtils.accumulateHashCode(result, tracerEncoding.hashCode());
		return result;
	}

}
