/*
 * Wraps the JDK's internal HttpURLConnection so that connect, getOutputStream, getInputStream,
 * getHeaderField(int) and getResponseCode each run inside an agent tracer. Every wrapped method
 * follows the same sequence: it hashes the probe class, method name, descriptor and tracer
 * encoding, then asks the static agent for a parameterized tracer with those values. It binds that
 * tracer to this connection, starts it and calls the superclass. Finally it records either the
 * thrown exception or the return value before finishing. Each method uses its own tracer encoding,
 * and only getInputStream carries the backend, blame point and error tracers.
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

public class ManagedHttpURLConnection extends HttpURLConnection {

		/**
		 * Shared by every connection and set once in the static initializer. Each traced method
		 * dereferences it, so they rely on AgentShim having supplied the agent when the class
		 * loaded.
		 */
		private static IAgent fAgent;
		
		private final String tracerEncodingSource = "HttpURLConnection.java:1476";
		private final String tracerEncodingBackend = "com.dorratra.introscope.agent.trace.backend.http.tracer.HttpURLConnectionBackendTracer,name=WebService at {protocol}_//{host}_{port}&nameformatter=com.dorratra.introscope.agent.trace.backend.http.nameformatter.HttpURLConnectionNameFormatter";
		private final String tracerEncodingBlamePoint = "com.dorratra.introscope.agent.trace.backend.http.tracer.HttpURLConnectionBlamePointTracer,name=Backends|WebService at {protocol}_//{host}_{port}|Paths|{path}&nameformatter=com.dorratra.introscope.agent.trace.backend.http.nameformatter.HttpURLConnectionNameFormatter";
		private final String tracerEncodingError = "com.dorratra.introscope.agent.trace.backend.http.tracer.HttpClientMethodThrewErrorReportingTracer,name=Backends|WebService at {protocol}_//{host}_{port}|Paths|{path}:Errors Per Interval&nameformatter=com.dorratra.introscope.agent.trace.backend.http.nameformatter.HttpURLConnectionNameFormatter";
		private final String tracerEncodingCorrelation = "com.dorratra.introscope.agent.trace.correlation.http.HttpURLConnectionCorrelationTracer,name=THIS STRING IS NOT USED";
		
		/**
		 * Full encoding for getInputStream: the source string followed by the backend, blame
		 * point, error and correlation tracer entries, joined with commas. The encoding is part of
		 * the probe hash, so changing any entry gives getInputStream a different probe hash code.
		 */
		private final String tracerEncoding = tracerEncodingSource +
				"," + 
				tracerEncodingBackend + 
				"," + tracerEncodingBlamePoint + 
				"," + tracerEncodingError +
				"," + tracerEncodingCorrelation
				;
		/**
		 * The probe identity reported to the agent is the JDK class, not this subclass, so the
		 * probes describe HttpURLConnection methods.
		 */
		private final String probeClassName = "sun.net.www.protocol.http.HttpURLConnection";
		
		@Override
		public synchronized InputStream getInputStream() throws IOException {
			IParameterizedMethodTracer tracer = null;
			String probeMethodName = "getInputStream";
			String probeMethodDescriptor = "()Ljava/io/InputStream;";
			Class invocationImplementingClass = null;
			int probeHashCode = calculateProbeHashCode(probeClassName, probeMethodName, probeMethodDescriptor, tracerEncoding);
			// invocationImplementingClass is passed as null, and this connection is passed as the
			// sample object.
			tracer = fAgent.IAgent_loadParameterizedTracer(probeHashCode, probeClassName, probeMethodName, probeMethodDescriptor, this, tracerEncoding, invocationImplementingClass);
			tracer.IMethodTracer_setInvocationObject(this);
			// Starting before super.getInputStream puts the entire superclass call inside the
			// trace.
			tracer.IMethodTracer_startTrace();
			InputStream result = null;
			try {
			    result = super.getInputStream();
			} catch (IOException throwable) {
			    tracer.IParameterizedMethodTracer_setThrownException(throwable);
			    tracer.IMethodTracer_finishTrace();
			    throw throwable;
			} catch (RuntimeException throwable) {
			    tracer.IParameterizedMethodTracer_setThrownException(throwable);
			    tracer.IMethodTracer_finishTrace();
			    throw throwable;
			}
			// Reached only on success. The stream is attached as the return value before
			// finishing, so it is in place when finishTrace runs.
			tracer.IParameterizedMethodTracer_setReturnValue(result);
			tracer.IMethodTracer_finishTrace();
			return result;
		}
	
		private final String tracerEncodingSourceConnect = "HttpURLConnection.java:850";
		/**
		 * connect carries only the source string and the correlation tracer, so the backend, blame
		 * point and error tracers are not attached to it.
		 */
		private final String tracerEncodingConnect = tracerEncodingSourceConnect + "," + tracerEncodingCorrelation;
		@Override
		public void connect() throws IOException {
			IParameterizedMethodTracer tracer = null;
			String probeMethodName = "connect";
			String probeMethodDescriptor = "()V";
			Class invocationImplementingClass = null;
			int probeHashCode = calculateProbeHashCode(probeClassName, probeMethodName, probeMethodDescriptor, tracerEncodingConnect);
			tracer = fAgent.IAgent_loadParameterizedTracer(probeHashCode, probeClassName, probeMethodName, probeMethodDescriptor, this, tracerEncodingConnect, invocationImplementingClass);
			tracer.IMethodTracer_setInvocationObject(this);
			tracer.IMethodTracer_startTrace();
			try {
			    super.connect();
			} catch (IOException throwable) {
			    tracer.IParameterizedMethodTracer_setThrownException(throwable);
			    tracer.IMethodTracer_finishTrace();
			    throw throwable;
			} catch (RuntimeException throwable) {
			    tracer.IParameterizedMethodTracer_setThrownException(throwable);
			    tracer.IMethodTracer_finishTrace();
			    throw throwable;
			}
			// connect returns nothing, so unlike the other methods no return value is set before
			// finishing.
			tracer.IMethodTracer_finishTrace();
		}
		
		private final String tracerEncodingSourceGetOutputStream = "HttpURLConnection.java:1071";
		/**
		 * getOutputStream, like connect, is traced only with its source string and the correlation
		 * tracer.
		 */
		private final String tracerEncodingGetOutputStream = tracerEncodingSourceGetOutputStream + "," + tracerEncodingCorrelation;
		
				@Override
		public synchronized OutputStream getOutputStream() throws IOException {
			IParameterizedMethodTracer tracer = null;
			String probeMethodName = "getOutputStream";
			String probeMethodDescriptor = "()Ljava/io/OutputStream;";
			Class invocationImplementingClass = null;
			int probeHashCode = calculateProbeHashCode(probeClassName, probeMethodName, probeMethodDescriptor, tracerEncodingGetOutputStream);
			tracer = fAgent.IAgent_loadParameterizedTracer(probeHashCode, probeClassName, probeMethodName, probeMethodDescriptor, this, tracerEncodingGetOutputStream, invocationImplementingClass);
			tracer.IMethodTracer_setInvocationObject(this);
			tracer.IMethodTracer_startTrace();
			OutputStream result = null;
			try {
			    result = super.getOutputStream();
			} catch (IOException throwable) {
			    tracer.IParameterizedMethodTracer_setThrownException(throwable);
			    tracer.IMethodTracer_finishTrace();
			    throw throwable;
			} catch (RuntimeException throwable) {
			    tracer.IParameterizedMethodTracer_setThrownException(throwable);
			    tracer.IMethodTracer_finishTrace();
			    throw throwable;
			}
			tracer.IParameterizedMethodTracer_setReturnValue(result);
			tracer.IMethodTracer_finishTrace();
			return result;
		}
	
		/**
		 * Pairs getHeaderField with HttpStatusMsgFetcherTracer. Once the backend has been called,
		 * that tracer reads parameter 0 and, when it is 0, parses the returned status line. For
		 * example, "HTTP/1.1 301 Permanently Moved" yields the message "Permanently Moved", while
		 * a null line or one not starting with HTTP/1. stores "Unknown".
		 */
		private final String tracerEncodingGetHeader = "HttpURLConnection.java:2378" + "," + "com.dorratra.introscope.agent.trace.backend.http.tracer.HttpStatusMsgFetcherTracer,name=THIS STRING IS NOT USED";

		@Override
		public String getHeaderField(int n) {
			IParameterizedMethodTracer tracer = null;
			String probeMethodName = "getHeaderField";
			String probeMethodDescriptor = "(I)Ljava/lang/String;";
			Class invocationImplementingClass = null;
			int probeHashCode = calculateProbeHashCode(probeClassName, probeMethodName, probeMethodDescriptor, tracerEncodingGetHeader);
			tracer = fAgent.IAgent_loadParameterizedTracer(probeHashCode, probeClassName, probeMethodName, probeMethodDescriptor, this, tracerEncodingGetHeader, invocationImplementingClass);
			tracer.IMethodTracer_setInvocationObject(this);
			// Set before starting so the header index is in place whenever the tracer reads it.
			// The status message tracer uses it at finish to tell whether the result is the status
			// line.
			tracer.IParameterizedMethodTracer_setParameter(0, n);
			tracer.IMethodTracer_startTrace();
			String result = null;
			try {
			    result = super.getHeaderField(n);
			} catch (RuntimeException throwable) {
			    tracer.IParameterizedMethodTracer_setThrownException(throwable);
			    tracer.IMethodTracer_finishTrace();
			    throw throwable;
			}
			tracer.IParameterizedMethodTracer_setReturnValue(result);
			tracer.IMethodTracer_finishTrace();
			return result;
		}
		
		/**
		 * Pairs getResponseCode with HttpResponseCodeFetcherTracer and the source string.
		 */
		private final String tracerEncodingGetResponse = "HttpURLConnection.java:364" + "," + "com.dorratra.introscope.agent.trace.backend.http.tracer.HttpResponseCodeFetcherTracer,name=THIS STRING IS NOT USED";

		@Override
		public int getResponseCode() throws IOException {
			IParameterizedMethodTracer tracer = null;
			String probeMethodName = "getResponseCode";
			String probeMethodDescriptor = "()I";
			Class invocationImplementingClass = null;
			int probeHashCode = calculateProbeHashCode(probeClassName, probeMethodName, probeMethodDescriptor, tracerEncodingGetResponse);
			tracer = fAgent.IAgent_loadParameterizedTracer(probeHashCode, probeClassName, probeMethodName, probeMethodDescriptor, this, tracerEncodingGetResponse, invocationImplementingClass);
			tracer.IMethodTracer_setInvocationObject(this);
			tracer.IMethodTracer_startTrace();
			// Stays 0 unless the superclass returns, since both failure paths rethrow before it is
			// used.
			int result = 0;
			try {
			    result = super.getResponseCode();
			} catch (IOException throwable) {
			    tracer.IParameterizedMethodTracer_setThrownException(throwable);
			    tracer.IMethodTracer_finishTrace();
			    throw throwable;
			} catch (RuntimeException throwable) {
			    tracer.IParameterizedMethodTracer_setThrownException(throwable);
			    tracer.IMethodTracer_finishTrace();
			    throw throwable;
			}
			// The int code is recorded as the return value before finishing.
			tracer.IParameterizedMethodTracer_setReturnValue(result);
			tracer.IMethodTracer_finishTrace();
			return result;
		}


		/**
		 * The handler goes straight to the superclass; ManagedHttpURLStreamHandler supplies the
		 * handler it wraps.
		 */
		public ManagedHttpURLConnection(URL url, Proxy p, Handler handler) {
			super(url, p, handler);
		}

		static {
			try {
				// On AgentNotAvailableException the stack trace is printed, fAgent keeps its
				// default null and the class still loads.
				fAgent = AgentShim.getAgent();
			} catch (AgentNotAvailableException e) {
				e.printStackTrace();
			}
		}
		
		/**
		* Calculate a hash code for a probe.
		* @param probeClassName
		* @param probeMethodName
		* @param probeMethodDescriptor
		* @param tracerEncoding
		* @return a hash code
		*/
		public static int calculateProbeHashCode(String probeClassName, String probeMethodName, String probeMethodDescriptor, String tracerEncoding) {
			// Starts from 17 and folds in the hashCode of each string, in a fixed order, through
			// HashCodeUtils.accumulateHashCode, so equal inputs give equal codes. A null argument
			// throws NullPointerException at its hashCode call.
			int result = 17;
			result = HashCodeUtils.accumulateHashCode(result, probeClassName.hashCode());
			result = HashCodeUtils.accumulateHashCode(result, probeMethodName.hashCode());
			result = HashCodeUtils.accumulateHashCode(result, probeMethodDescriptor.hashCode());
			result = HashCodeUtils.accumulateHashCode(result, tracerEncoding.hashCode());
			return result;
		}
	
	
}
