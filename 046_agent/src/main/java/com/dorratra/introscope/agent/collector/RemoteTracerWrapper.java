/*
 * Holds the state of one remotely traced call: identifiers sent by the remote probe, the tracer
 * and clock delegate to report to, the connection it arrived on, and its arguments.
 * setTracerParameters forwards each argument to a parameterized tracer, unboxing primitive
 * wrappers so the tracer's primitive overloads are used. The traced object defaults to the wrapper
 * itself, and the start time is taken when the wrapper is built.
 */
package com.dorratra.introscope.agent.collector;

import com.dorratra.introscope.agent.arf.AArfConnection;
import com.dorratra.introscope.agent.remote.IRemoteTracedObject;
import com.dorratra.introscope.agent.trace.IMethodTracer;
import com.dorratra.introscope.agent.trace.IParameterizedMethodTracer;
import com.dorratra.introscope.agent.trace.IWallClockDelegate;

public class RemoteTracerWrapper implements IRemoteTracedObject {

	public int fFunctionId;
	public String fFunctionName;
	public String fProbeClassName;
	public String fProbeMethodName;
	public String fProbeMethodDescriptor;
	public String fProgramName;
	public String fFileName;
	public String fTracerEncoding;
	public String fCorrId;
	public String fTrxTraceId;
	public IMethodTracer fTracer;
	public IWallClockDelegate fClockDelegate;
	public AArfConnection fConn;
	public int fNumArgs;
	public Object[] fArgs;
    /**
     * Set in both constructors from the wall clock, so a copy gets its own creation time rather
     * than the source's.
     */
    private final long startTime;
	    
	/**
	 * Not copied by the copy constructor, so a copy's traced object is the copy itself.
	 */
	private Object tracedObject = this;
	
	public RemoteTracerWrapper() {
        startTime = System.currentTimeMillis();
	}
	
	/**
	 * Copy constructor
	 */
	public RemoteTracerWrapper(RemoteTracerWrapper obj) {
		// The copy is shallow. fArgs, fTracer and fConn are shared with the source, so changing an
		// element of fArgs affects both wrappers.
		fFunctionId = obj.fFunctionId;
		fFunctionName = obj.fFunctionName;
		fProbeClassName = obj.fProbeClassName;
		fProbeMethodName = obj.fProbeMethodName;
		fProbeMethodDescriptor = obj.fProbeMethodDescriptor;
		fProgramName = obj.fProgramName;
		fFileName = obj.fFileName;
		fTracerEncoding = obj.fTracerEncoding;
		fCorrId = obj.fCorrId;
		fTrxTraceId = obj.fTrxTraceId;
		fTracer = obj.fTracer;
		fClockDelegate = obj.fClockDelegate;
		fConn = obj.fConn;
		fNumArgs = obj.fNumArgs;
		fArgs = obj.fArgs;
        startTime = System.currentTimeMillis();
	}
		
    /**
     * Loops over fNumArgs, not fArgs.length, so fArgs must hold at least fNumArgs entries.
     * Example: an Integer 5 at index 0 becomes setParameter(0, 5) as an int. A null entry matches
     * no instanceof test and goes to the Object overload.
     */
    public void setTracerParameters(IParameterizedMethodTracer tracer) {
		for (int i = 0; i < fNumArgs; i++) {
			if (fArgs[i] instanceof Boolean) {
				Boolean v = (Boolean) fArgs[i];
				tracer.IParameterizedMethodTracer_setParameter(i, v.booleanValue());
			} else if (fArgs[i] instanceof Byte) {
				Byte v = (Byte) fArgs[i];
				tracer.IParameterizedMethodTracer_setParameter(i, v.byteValue());
			} else if (fArgs[i] instanceof Character) {
				Character v = (Character) fArgs[i];
				tracer.IParameterizedMethodTracer_setParameter(i, v.charValue());
			} else if (fArgs[i] instanceof Double) {
				Double v = (Double) fArgs[i];
				tracer.IParameterizedMethodTracer_setParameter(i, v.doubleValue());
			} else if (fArgs[i] instanceof Float) {
				Float v = (Float) fArgs[i];
				tracer.IParameterizedMethodTracer_setParameter(i, v.floatValue());
			} else if (fArgs[i] instanceof Integer) {
				Integer v = (Integer) fArgs[i];
				tracer.IParameterizedMethodTracer_setParameter(i, v.intValue());
			} else if (fArgs[i] instanceof Long) {
				Long v = (Long) fArgs[i];
				tracer.IParameterizedMethodTracer_setParameter(i, v.longValue());
			} else if(fArgs[i] instanceof Short) {
				Short v = (Short) fArgs[i];
				tracer.IParameterizedMethodTracer_setParameter(i, v.shortValue());
			} else {
				tracer.IParameterizedMethodTracer_setParameter(i, fArgs[i]);
			}
		}	
	}

	/**
	 * The return value is passed through without unboxing, unlike the arguments.
	 */
	public void setReturnValueObject (IParameterizedMethodTracer tracer, Object returnValueObject) {
		tracer.IParameterizedMethodTracer_setReturnValue(returnValueObject);
	}

	public Object getTracedObject() {
		return tracedObject;
	}
	
	public void setTracedObject(Object tracedObject) {
		this.tracedObject = tracedObject;
	}

    public long getStartTime() {
        return startTime;
    }         
}
