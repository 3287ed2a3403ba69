/*
 * Implements both tracer interfaces with empty bodies. Instrumented code can run its start,
 * parameter, return value, exception and finish callbacks against it, and none of them has any
 * effect. Only three methods return anything, and they give fixed answers:
 * IMethodTracer_shouldStub returns false and the exception element is null. It keeps no instance
 * fields, so one instance can serve every probe, as the helper's kDesperationTracer does.
 */
package com.dorratra.agent.main;

import com.dorratra.introscope.agent.trace.IIntelligentInstrumentationMethodTracer;
import com.dorratra.introscope.agent.trace.IMethodTracer;
import com.dorratra.introscope.agent.trace.IParameterizedMethodTracer;

/**
 * The dummy tracer the Agent Stub will load and use if all else fails.
 */
class DesperationTracer implements IParameterizedMethodTracer, IIntelligentInstrumentationMethodTracer {
    /**
     * A shared instance typed as IParameterizedMethodTracer; the helper creates its own separate
     * instance instead of using this one.
     */
    static final IParameterizedMethodTracer kInstance = new DesperationTracer();

    /**
     * Finishing a trace does nothing, so calls need not be paired with IMethodTracer_startTrace.
     */
    public final void IMethodTracer_finishTrace() {
    }

    /**
     * The invocation object is dropped, so no reference to it is kept.
     */
    public final void IMethodTracer_setInvocationObject(Object invocationObject) {
    }


    /**
     * Starting a trace records nothing; the shim's six-argument loader calls this on whatever
     * tracer the helper returns.
     */
    public final void IMethodTracer_startTrace() {
    }

    /**
     * This overload and the eight setParameter overloads below cover each primitive type and
     * Object and discard the value. parameterIndex is never checked, so any index, even a negative
     * one, is accepted.
     */
    public final void IParameterizedMethodTracer_setParameter(int parameterIndex, byte value) {
    }

    public final void IParameterizedMethodTracer_setParameter(int parameterIndex, char value) {
    }

    public final void IParameterizedMethodTracer_setParameter(int parameterIndex, double value) {
    }

    public final void IParameterizedMethodTracer_setParameter(int parameterIndex, float value) {
    }

    public final void IParameterizedMethodTracer_setParameter(int parameterIndex, int value) {
    }

    public final void IParameterizedMethodTracer_setParameter(int parameterIndex, long value) {
    }

    public final void IParameterizedMethodTracer_setParameter(int parameterIndex, short value) {
    }

    public final void IParameterizedMethodTracer_setParameter(int parameterIndex, boolean value) {
    }

    public final void IParameterizedMethodTracer_setParameter(int parameterIndex, Object value) {
    }

    /**
     * Likewise, the nine setReturnValue overloads starting here ignore the returned value of each
     * type.
     */
    public final void IParameterizedMethodTracer_setReturnValue(byte value) {
    }

    public final void IParameterizedMethodTracer_setReturnValue(char value) {
    }

    public final void IParameterizedMethodTracer_setReturnValue(double value) {
    }

    public final void IParameterizedMethodTracer_setReturnValue(float value) {
    }

    public final void IParameterizedMethodTracer_setReturnValue(int value) {
    }

    public final void IParameterizedMethodTracer_setReturnValue(long value) {
    }

    public final void IParameterizedMethodTracer_setReturnValue(short value) {
    }

    public final void IParameterizedMethodTracer_setReturnValue(boolean value) {
    }

    public final void IParameterizedMethodTracer_setReturnValue(Object value) {
    }

    /**
     * Thrown exceptions are ignored, and nothing is rethrown from here.
     */
    public final void IParameterizedMethodTracer_setThrownException(Object value) {
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IMethodTracer#IMethodTracer_startTrace(com.dorratra.introscope.agent.trace.IMethodTracer)
     */
    @Override
    public void IMethodTracer_startTrace(IMethodTracer agentShim) {
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IIntelligentInstrumentationMethodTracer#IIntelligentInstrumentationMethodTracer_setThrownException(java.lang.Object)
     */
    @Override
    public void IIntelligentInstrumentationMethodTracer_setThrownException(Object tracer) {
    }

    /**
     * The agent shim argument is ignored, as in the single-argument overload above.
     */
    @Override
    public void IIntelligentInstrumentationMethodTracer_setThrownException(Object tracer, IMethodTracer agentShim) {
    }

    @Override
    public Object IIntelligentInstrumentationMethodTracer_getExceptionElement() {
        // Null means there is no exception element to report.
        return null;
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IMethodTracer#IMethodTracer_finishTrace(com.dorratra.introscope.agent.trace.IMethodTracer)
     */
    @Override
    public void IMethodTracer_finishTrace(IMethodTracer agentShim) {
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IMethodTracer#IMethodTracer_shouldStub()
     */
    @Override
    public boolean IMethodTracer_shouldStub() {
        // False tells callers this tracer never asks to be stubbed; IMethodTracer_setShouldStub
        // below does not change that.
        return false;
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IMethodTracer#IMethodTracer_setShouldStub(boolean)
     */
    @Override
    public void IMethodTracer_setShouldStub(boolean shouldStub) {
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IMethodTracer#IMethodTracer_setReentrancyOverwrite(boolean)
     */
    @Override
    public void IMethodTracer_setReentrancyOverwrite(boolean isReentrancyOverwrite) {
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IMethodTracer#IMethodTracer_finishTrace(int)
     */
    public void IMethodTracer_finishTrace(int probeHashCode) {
        
    }
}
