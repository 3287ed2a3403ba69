/*
 * Holds a flag name, tracer name and name parameter and, when applied, adds one method tracer
 * built from the flag's tracer group. It matches TraceAllMethodsIfFlaggedDirective step for step,
 * except that the tracer builder gets a trailing true after the group.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.AllExceptConstructorsMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;

/**
 * Under a flag, adds a method tracer with access to the parameters for every method except
 * constructors and static initializers of the classes matched by the flag's tracer group.
 */
public final class TraceAllMethodsWithParametersIfFlaggedDirective extends ADirective {
    private final FlagName fFlagName;
    private final TracerName fTracerName;
    private final String fNameParameter;

    public TraceAllMethodsWithParametersIfFlaggedDirective(String source, int lineNumber,
                                                           FlagName flagName,
                                                           TracerName tracerName,
                                                           String nameParameter) {
        super(source, lineNumber);

        fFlagName = flagName;
        fTracerName = tracerName;
        fNameParameter = nameParameter;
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

    @Override
    protected void applyToSettings(CompilerSettingsBuilder builder) {
        // The flag's group is fetched before the tracer is built, since both the class matcher and
        // the group argument come from it.
        TracerGroupBuilder flag = builder.getTracerGroupBuilder(getFlagName());

        builder.addTracer(
            new MethodTracerBuilder(getSource(), getLineNumber(), flag.getClassMatcher(),
                new AllExceptConstructorsMethodMatcher(),
                getTracerName(), getNameParameter(), flag, true));
        // Set after addTracer, recording this directive's source on the group.
        flag.setSource(getSource());
    }
}
