/*
 * Invocation handler for dynamic proxies that stand in for data accumulators. A call to
 * IDataAccumulator_isShutOff answers true, and every other method returns null and does nothing.
 */
package com.dorratra.introscope.agent.stat;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class NullAccumulatorInvocationHandler implements InvocationHandler {
                public static final String accumulatorShutoffMethodName = "IDataAccumulator_isShutOff" ;
                
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals(accumulatorShutoffMethodName))
                                return Boolean.TRUE;
                        return null;
                }
}
