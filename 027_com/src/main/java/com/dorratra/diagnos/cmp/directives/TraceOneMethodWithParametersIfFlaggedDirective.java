package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.NamedMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;
import com.dorratra.util.classfile.IMethodName;

/**
 * "trace one method with parameters if flag" directive implementation.
 */
public final class TraceOneMethodWithParametersIfFlaggedDirective extends ADirective {

    /** The name of the "flag" to selectively activate the method. */
    private final FlagName fFlagName;

    /** The method name to match. */
    private final IMethodName fMethodName;

    /** The name of the "tracer" to use. */
    private final TracerName fTracerName;

    /** The name of the method parameter passed to the tracer builder. */
    private final String fNameParameter;

    /**
     * Create the directive.
     * 
     * @param source        The source file containing the directive.
     * @param lineNumber    The line number of the source file.
     * @param flagName      The name of the "flag" to selectively activate the method.
     * @param methodName    The method name to match.
     * @param tracerName    The name of the "tracer" to use.
     * @param nameParameter The name of the method parameter passed to the tracer builder.
     */
    public TraceOneMethodWithParametersIfFlaggedDirective(String source, int lineNumber, FlagName flagName, IMethodName methodName, TracerName tracerName, String nameParameter) {
        // Same steps as the flagged directive without parameters, with true passed after the
        // group; the group is only read and has its source recorded after the tracer is added,
        // never declared or enabled.
        super(source, lineNumber);
        // The flag name is required: the group is looked up by it and the result is dereferenced
        // without a null check.
        fFlagName = flagName;
        fMethodName = methodName;
        fTracerName = tracerName;
        fNameParameter = nameParameter;
    }

    /**
     * Return the name of the flag.
     * 
     * @return Flag name.
     */
    private FlagName getFlagName() {
        // Besides selecting the group, this decides the class matcher, since the tracer takes its
        // class matcher from the group.
        return fFlagName;
    }

    /**
     * Return the method name to match.
     * 
     * @return Method name to match.
     */
    private IMethodName getMethodName() {
        return fMethodName;
    }

    /**
     * Return the name of the method tracer.
     * 
     * @return Name of the method tracer.
     */
    private TracerName getTracerName() {
        return fTracerName;
    }

    /**
     * Return the name parameter passed to the method tracer.
     * 
     * @return Method tracer name parameter.
     */
    private String getNameParameter() {
        return fNameParameter;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dorratra.diagnos.cmp.directives.ADirective#applyToSettings(com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder)
     */
    @Override
    protected void applyToSettings(CompilerSettingsBuilder builder) {
        /* First, we need to manage the "flag" for this "tracer": */
        TracerGroupBuilder flag = builder.getTracerGroupBuilder(getFlagName());
        /* Second, we add a "tracer": */
        builder.addTracer(new MethodTracerBuilder(getSource(), getLineNumber(), flag.getClassMatcher(), new NamedMethodMatcher(getMethodName()), getTracerName(), getNameParameter(), flag, true));
        /* Finally, we update the "flag" information: */
        flag.setSource(getSource());
    }

}
