/*
 * Holds the values parsed from one directive and, when applied, turns them into a single method
 * tracer registered on the compiler settings builder. applyToSettings looks up the tracer group
 * builder for the flag and builds a MethodTracerBuilder from the group's class matcher, a
 * ComplexMethodMatcher constructed with true, the tracer name, the name parameter, the threshold
 * as text and the group. It adds that tracer, then records this directive's source on the group.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.ComplexMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;

/**
 * Under a flag, adds a method tracer with a threshold for complex methods, private and protected
 * ones included, in the classes matched by the flag's tracer group.
 */
public final class TraceAllComplexMethodsWithThresholdIfFlaggedDirective extends ADirective {
    /**
     * All fields are final and assigned once in the constructor; none is checked, so a null
     * argument is stored as given.
     */
    private final FlagName fFlagName;
    private final TracerName fTracerName;
    private final String fNameParameter;
    private final int fThreshold;

    public TraceAllComplexMethodsWithThresholdIfFlaggedDirective(String source, int lineNumber,
                                                                 FlagName flagName,
                                                                 TracerName tracerName,
                                                                 String nameParameter,
                                                                 int threshold) {
        super(source, lineNumber);

        fFlagName = flagName;
        fTracerName = tracerName;
        fNameParameter = nameParameter;
        fThreshold = threshold;
    }

    private FlagName getFlagName() {
        return fFlagName;
    }

    private TracerName getTracerName() {
        return fTracerName;
    }

    private String getNameParameter() {
        return fNameParameter;
    }

    private int getThreshold() {
        return fThreshold;
    }

    @Override
    protected void applyToSettings(CompilerSettingsBuilder builder) {
        TracerGroupBuilder flag = builder.getTracerGroupBuilder(getFlagName());

        // The threshold reaches the tracer builder as decimal text: a threshold of 250 becomes
        // "250", and -1 becomes "-1".
        builder.addTracer(
            new MethodTracerBuilder(getSource(), getLineNumber(), flag.getClassMatcher(),
                new ComplexMethodMatcher(true),
                getTracerName(), getNameParameter(), String.valueOf(getThreshold()), flag));
        // Runs after addTracer, so the group handed to the tracer builder is the same object whose
        // source is then set.
        flag.setSource(getSource());
    }
}
