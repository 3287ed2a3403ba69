package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.GlobMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;

/**
 * Under a flag, adds a method tracer for the methods whose names match a glob pattern in the
 * classes matched by the flag's tracer group.
 */
public final class TraceMatchingMethodsIfFlaggedDirective extends ADirective {
    private final FlagName fFlagName;
    private final String fMethodPattern;
    private final TracerName fTracerName;
    private final String fNameParameter;

    public TraceMatchingMethodsIfFlaggedDirective(String source, int lineNumber,
                                                  FlagName flagName,
                                                  String methodPattern,
                                                  TracerName tracerName,
                                                  String nameParameter) {
        super(source, lineNumber);

        fFlagName = flagName;
        fMethodPattern = methodPattern;
        fTracerName = tracerName;
        fNameParameter = nameParameter;
    }

    private FlagName getFlagName() {
        return fFlagName;
    }

    private String getMethodPattern() {
        return fMethodPattern;
    }

    private TracerName getTracerName() {
        return fTracerName;
    }

    private String getNameParameter() {
        return fNameParameter;
    }

    @Override
    protected void applyToSettings(CompilerSettingsBuilder builder) {
        TracerGroupBuilder flag = builder.getTracerGroupBuilder(getFlagName());

        builder.addTracer(
            new MethodTracerBuilder(getSource(), getLineNumber(), flag.getClassMatcher(),
                new GlobMethodMatcher(getMethodPattern()),
                getTracerName(), getNameParameter(), flag));
        flag.setSource(getSource());
    }
}
