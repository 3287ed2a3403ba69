/*
 * Holds a flag name, an annotation's class name, a tracer name and a name parameter and, when
 * applied, adds one method tracer tied to the flag's tracer group. The class matcher comes from
 * the group, while methods are chosen by an AnnotationMethodMatcher built from the stored
 * annotation name. After the tracer is added, the group's source is set to this directive's
 * source.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.AnnotationMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;
import com.dorratra.util.classfile.IClassName;

/**
 * Under a flag, adds a method tracer for the methods carrying an annotation in the classes matched
 * by the flag's tracer group.
 */
public final class TraceAnnotatedMethodsIfFlaggedDirective extends ADirective {
    private final FlagName fFlagName;
    /**
     * Used only to build the method matcher; the classes come from the flag's group.
     */
    private final IClassName fAnnotationName;
    private final TracerName fTracerName;
    private final String fNameParameter;

    public TraceAnnotatedMethodsIfFlaggedDirective(String source, int lineNumber,
                                                   FlagName flagName,
                                                   IClassName annotationName,
                                                   TracerName tracerName,
                                                   String nameParameter) {
        super(source, lineNumber);

        fFlagName = flagName;
        fAnnotationName = annotationName;
        fTracerName = tracerName;
        fNameParameter = nameParameter;
    }

    private FlagName getFlagName() {
        return fFlagName;
    }

    private IClassName getAnnotationName() {
        return fAnnotationName;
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

        // A new AnnotationMethodMatcher is built on each call; no threshold or parameter switch is
        // passed.
        builder.addTracer(
            new MethodTracerBuilder(getSource(), getLineNumber(), flag.getClassMatcher(),
                new AnnotationMethodMatcher(getAnnotationName()),
                getTracerName(), getNameParameter(), flag));
        flag.setSource(getSource());
    }
}
