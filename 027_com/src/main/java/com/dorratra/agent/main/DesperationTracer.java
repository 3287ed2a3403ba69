/*
 * Supplies one shared tracer that accepts every tracing callback and discards it. Start and finish
 * calls, the invocation object, parameter and return values of each primitive type and Object, and
 * thrown exceptions all have empty bodies. The only methods that answer return a null exception
 * element and false for shouldStub, so a caller that consults this tracer never gets stubbing or
 * an exception element back. Callers outside the package reach it through kInstance, since the
 * constructor is package-private.
 */
package com.dorratra.agent.main;

import com.dorratra.introscope.agent.trace.IIntelligentInstrumentationMethodTracer;
import com.dorratra.introscope.agent.trace.IMethodTracer;
import com.dorratra.introscope.agent.trace.IParameterizedMethodTracer;

/**
	A tracer whose methods do nothing.
*/
public class DesperationTracer implements IParameterizedMethodTracer, IIntelligentInstrumentationMethodTracer {
    /**
     * Package-private, and the class holds no fields, so a single instance can serve every caller.
     */
    DesperationTracer() {
        // use kInstance
    }
    /**
     * Typed as the parameterized tracer interface, so holders of this reference see only that
     * interface's methods unless they cast.
     */
    static final IParameterizedMethodTracer kInstance = new DesperationTracer();
    
    public final void IMethodTracer_finishTrace() {
    }
    public final void IMethodTracer_setInvocationObject(Object object) {
    }
    public final void IMethodTracer_startTrace() {
    }

    /**
     * Each setParameter overload ignores both the slot index and the value.
     */
    public final void IParameterizedMethodTracer_setParameter(int loc, byte val) {
    }
    public final void IParameterizedMethodTracer_setParameter(int loc, char val) {
    }
    public final void IParameterizedMethodTracer_setParameter(int loc, double val) {
    }
    public final void IParameterizedMethodTracer_setParameter(int loc, float val) {
    }
    public final void IParameterizedMethodTracer_setParameter(int loc, int val) {
    }
    public final void IParameterizedMethodTracer_setParameter(int loc, long val) {
    }
    public final void IParameterizedMethodTracer_setParameter(int loc, short val) {
    }
    public final void IParameterizedMethodTracer_setParameter(int loc, boolean val) {
    }
    public final void IParameterizedMethodTracer_setParameter(int loc, Object val) {
    }
    public final void IParameterizedMethodTracer_setReturnValue(byte val) {
    }
    public final void IParameterizedMethodTracer_setReturnValue(char val) {
    }
    public final void IParameterizedMethodTracer_setReturnValue(double val) {
    }
    public final void IParameterizedMethodTracer_setReturnValue(float val) {
    }
    public final void IParameterizedMethodTracer_setReturnValue(int val) {
    }
    public final void IParameterizedMethodTracer_setReturnValue(long val) {
    }
    public final void IParameterizedMethodTracer_setReturnValue(short val) {
    }
    public final void IParameterizedMethodTracer_setReturnValue(boolean val) {
    }
    public final void IParameterizedMethodTracer_setReturnValue(Object val) {
    }

	public final void IParameterizedMethodTracer_setThrownException(Object val) {
	}

    public void IMethodTracer_startTrace(IMethodTracer objectData) {
    }

    public void IIntelligentInstrumentationMethodTracer_setThrownException(Object exception) {
    }

    public void IIntelligentInstrumentationMethodTracer_setThrownException(Object exception, IMethodTracer methodTracer) {
    }

    /**
     * Returns null, so callers must handle a missing exception element.
     */
    public Object IIntelligentInstrumentationMethodTracer_getExceptionElement() {
        return null;
    }

    public void IMethodTracer_finishTrace(IMethodTracer objectData) {
    }

    /**
     * Always false: setShouldStub below stores nothing, so calling it cannot change this answer.
     */
    public boolean IMethodTracer_shouldStub() {
        return false;
    }

    public void IMethodTracer_setShouldStub(boolean shouldStub) {
    }

    public void IMethodTracer_setReentrancyOverwrite(boolean reentrancyOverwrite) {
    }

    public void IMethodTracer_finishTrace(int tracerIndex) {
    }

}
