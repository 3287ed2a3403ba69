/*
 * When a traced call finishes, takes the call's first argument, passes it through the inherited
 * hackPattern and, if that returns non-null, sets the result on the invocation object through its
 * own setConversionPattern(String) method. Lookup and invocation failures are logged as warnings.
 */
package com.dorratra.introscope.agent.correlation.logger.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Log4jMdcPatternTracer extends MdcPatternTracer {
    public Log4jMdcPatternTracer (IAgent agent, AttributeListing attributeListing,
            ProbeIdentification probeIdentification, Object sample) {
        super(agent, attributeListing, probeIdentification, sample);
    }

    @Override
    public void ITracer_finishTrace(int index, InvocationData data) {

        try {

            Object obj = data.getInvocationObject();
            Class clazz = obj.getClass();
    
            feedback.info(sModule, "Called class " + clazz.getCanonicalName());

            // Looks only at methods declared by the runtime class itself, not inherited ones.
            Method setConversionPatternMethod = clazz.getDeclaredMethod("setConversionPattern", String.class);
            if (setConversionPatternMethod != null) {

                // Argument 0 is the value passed to the traced call; the rewritten value is
                // applied once that call has finished.
                String newPattern = hackPattern(data.getInvocationParameterAsObject(0));
                if (newPattern != null) {
                    setConversionPatternMethod.setAccessible(true);
                    setConversionPatternMethod.invoke(obj, newPattern);
                }

            } else {
                feedback.warn(sModule, "Failed to find log pattern");
            }
        } catch (NoSuchMethodException e) {
            feedback.warn(sModule, "Failed to set log pattern", e);
        } catch (IllegalArgumentException e) {
            feedback.warn(sModule, "Failed to set log pattern", e);
        } catch (IllegalAccessException e) {
            feedback.warn(sModule, "Failed to set log pattern", e);
        } catch (InvocationTargetException e) {
            feedback.warn(sModule, "Failed to set log pattern", e);
        }
    }

}
