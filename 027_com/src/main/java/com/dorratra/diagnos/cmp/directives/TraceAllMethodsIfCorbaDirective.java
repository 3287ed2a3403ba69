/*
 * Holds a tracer name and name parameter and, when applied, registers one MethodTracerBuilder on
 * the compiler settings builder that pairs a DGCorbaClassMatcher with an
 * AllExceptConstructorsMethodMatcher. No class name or flag is stored: the class matcher is built
 * with no arguments, so its choice of classes does not depend on this directive's data.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGCorbaClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.AllExceptConstructorsMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;

/**
 * Adds a method tracer for every method except constructors and static initializers of the CORBA
 * classes.
 */
public final class TraceAllMethodsIfCorbaDirective extends ADirective {
    private final TracerName fTracerName;
    private final String fNameParameter;

    public TraceAllMethodsIfCorbaDirective(String source, int lineNumber,
                                           TracerName tracerName,
                                           String nameParameter) {
        super(source, lineNumber);

        fTracerName = tracerName;
        fNameParameter = nameParameter;
    }

    private TracerName getTracerName() {
        return fTracerName;
    }

    private String getNameParameter() {
        return fNameParameter;
    }

    /**
     * Passes no threshold, tracer group or parameter switch to the tracer builder.
     */
    @Override
    protected void applyToSettings(CompilerSettingsBuilder builder) {
        builder.addTracer(
            new MethodTracerBuilder(getSource(), getLineNumber(), new DGCorbaClassMatcher(),
                new AllExceptConstructorsMethodMatcher(),
                getTracerName(), getNameParameter()));
    }
}
