/*
 * At the start of a traced call, reads the invocation object's private "pattern" field, passes it
 * through the inherited hackPattern and, if that returns non-null, applies the result through the
 * object's own withPattern(String) method. Any exception is caught and logged as a warning,
 * leaving the pattern as it was.
 */
package com.dorratra.introscope.agent.correlation.logger.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Log4j2MdcPatternTracer extends MdcPatternTracer {

    public Log4j2MdcPatternTracer(IAgent agent, AttributeListing attributeListing,
            ProbeIdentification probeIdentification, Object sample) {
        super(agent, attributeListing, probeIdentification, sample);


    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {

        try {

            Object obj = data.getInvocationObject();
            Class clazz = obj.getClass();
    
            feedback.info(sModule, "Called class " + clazz.getCanonicalName());

            // getDeclaredMethod and getDeclaredField look only at the runtime class itself, so
            // members declared on a superclass are not found and end in the catch below.
            Method withPatternMethod = clazz.getDeclaredMethod("withPattern", String.class);
            if (withPatternMethod != null) {

                Field patternField = clazz.getDeclaredField("pattern");
                patternField.setAccessible(true);
                String newPattern = hackPattern((String)patternField.get(obj));
                if (newPattern != null) {
                    withPatternMethod.setAccessible(true);
                    withPatternMethod.invoke(obj, newPattern);
                }

            } else {
                feedback.warn(sModule, "Failed to find log pattern");
            }

        } catch (Exception e) {
            feedback.warn(sModule, "Failed to set log pattern", e);
        }
    }

}
