package com.dorratra.introscope.agent.servletheaderdecorator.common;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.trace.InvocationData;

import java.lang.reflect.Method;

/**
 * This is the simplest method cache. It keeps a single resolved method
 * per method index and looks the method up only the first time it is
 * requested for that index.
 */
public class SimpleMethodCache extends AbstractMethodCache
{
    /** Array of cached methods. */
    private Method[] m_methodCache = null;  

    /**
     * The only constructor requires all the constant values the
     * method lookup will need.
     * 
     * @param maxTxLimit - number of method slots in the cache.
     * @param validMethodNames - array of method names.
     * @param validClassNames - array of override class names.
     */
    public SimpleMethodCache(final int maxTxLimit,
                             final String[] validMethodNames,
                             final String[] validClassNames)
    {
        // Each index gets one slot, so eventMethodIndex must be from 0 to maxTxLimit - 1. Any
        // other value throws ArrayIndexOutOfBoundsException in the lookups below.
        m_methodCache = new Method[maxTxLimit];
        m_methodNames = validMethodNames;
        m_overrideClassNames = validClassNames;
    }

    /** @see com.dorratra.introscope.agent.servletheaderdecorator.common.AbstractMethodCache#getMethod(Object, int, com.dorratra.introscope.agent.trace.InvocationData, Class[], String) */
    @Override
    Method getMethod(final Object object,
                     final int eventMethodIndex,
                     final InvocationData invData,
                     final Class[] paramClasses,
                     final String tracerName)
    {
        // A null object cannot be resolved against, so the error is reported and null is returned
        // without touching the cache.
        if (object == null)
        {
            AgentShim.handleError("Error: " + tracerName + ": object is null", null);
            return null;
        }

        // The slot is keyed by index only. The method resolved for the first object is returned
        // for later objects of any class.
        Method method = m_methodCache[eventMethodIndex];
        // A failed lookup stores null, so an unresolved method is looked up again on every call.
        if (method == null)
        {
            method = PPAbstractTracer.getMethodSignature(object, eventMethodIndex, invData, paramClasses, false);
            m_methodCache[eventMethodIndex] = method;
        }

        return method;
    }

    /** @see com.dorratra.introscope.agent.servletheaderdecorator.common.AbstractMethodCache#getMethodForClass(Class, int, com.dorratra.introscope.agent.trace.InvocationData, Class[], String) */
    @Override
    Method getMethodForClass(final Class classObj,
                             final int eventMethodIndex,
                             final InvocationData invData,
                             final Class[] paramClasses,
                             final String tracerName)
    {
        if (classObj == null)
        {
            AgentShim.handleError("Error: " + tracerName + ": classObj is null", null);
            return null;
        }

        Method method = m_methodCache[eventMethodIndex];
        if (method == null)
        {
            method = PPAbstractTracer.getMethodSignatureForClass(classObj, eventMethodIndex, invData, paramClasses, false);
            m_methodCache[eventMethodIndex] = method;
        }

        return method;
    }
    
    /** @see com.dorratra.introscope.agent.servletheaderdecorator.common.AbstractMethodCache#isMethodPresent(Object, int, Class[], String) */
    @Override
    boolean isMethodPresent(final Object object,
                            final int eventMethodIndex,
                            final Class[] paramClasses,
                            final String tracerName)
    {
        if (object == null)
        {
            AgentShim.handleError("Error: " + tracerName + ": object is null", null);
            return false;
        }

        Method method = m_methodCache[eventMethodIndex];
        if (method == null)
        {
            // No invocation data exists here, so null is passed.
            method = PPAbstractTracer.getMethodSignature(object, eventMethodIndex, null, paramClasses, true);
            m_methodCache[eventMethodIndex] = method;
        }

        // True when this lookup, or an earlier one cached in the slot, produced a method.
        if (method != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
