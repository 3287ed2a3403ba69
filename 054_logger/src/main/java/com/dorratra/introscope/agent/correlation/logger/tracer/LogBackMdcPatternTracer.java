/*
 * When a traced call finishes, rewrites the call's first argument through the inherited
 * hackPattern and stores the result straight into the invocation object's "pattern" field by
 * reflection, bypassing any setter. The field may be declared on the runtime class or any
 * superclass, which findPrivateField searches. Failures are logged as warnings.
 */
package com.dorratra.introscope.agent.correlation.logger.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;

public class LogBackMdcPatternTracer extends MdcPatternTracer {

    public LogBackMdcPatternTracer(IAgent agent, AttributeListing attributeListing,
            ProbeIdentification probeIdentification, Object sample) {
        super(agent, attributeListing, probeIdentification, sample);
    }

    // searches the class and its superclasses for a declared field
    private Field findPrivateField(Class cl, String name) {
        Field result = null;

        // Stops at the first class that declares the field, so the nearest declaration wins; after
        // Object the superclass is null, the loop ends and the result is null.
        while (result == null && cl != null) {
            try {
                result = cl.getDeclaredField(name);
            } catch (SecurityException e) {
                feedback.warn(sModule, "Failed to access log pattern", e);
                cl = cl.getSuperclass();
            } catch (NoSuchFieldException e) {
                cl = cl.getSuperclass();
            }
        }

        return result;
    }


    @Override
    public void ITracer_finishTrace(int index, InvocationData data) {

        try {

            Object obj = data.getInvocationObject();
            Class clazz = obj.getClass();
    
            feedback.info(sModule, "Called class " + clazz.getCanonicalName());

            Field patternField = findPrivateField(clazz, "pattern");

            if (patternField == null) {
                feedback.warn(sModule, "Failed to find log pattern");
                return;
            }

            patternField.setAccessible(true);
            String newPattern = hackPattern(data.getInvocationParameterAsObject(0));

            // A null rewrite leaves the field untouched.
            if (newPattern != null) patternField.set(obj, newPattern);

        } catch (SecurityException e) {
            feedback.warn(sModule, "Failed to access log pattern", e);
        } catch (IllegalArgumentException e) {
            feedback.warn(sModule, "Failed to set log pattern", e);
        } catch (IllegalAccessException e) {
            feedback.warn(sModule, "Failed to set log pattern", e);
        }
    }

}
