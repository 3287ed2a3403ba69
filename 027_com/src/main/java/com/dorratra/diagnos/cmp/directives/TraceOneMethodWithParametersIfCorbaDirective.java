package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGCorbaClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.NamedMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;
import com.dorratra.util.classfile.IMethodName;

/**
 * "trace one method with parameters if Corba" directive implementation.
 */
public final class TraceOneMethodWithParametersIfCorbaDirective extends ADirective {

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
     * @param methodName    The method name to match.
     * @param tracerName    The name of the "tracer" to use.
     * @param nameParameter The name of the method parameter passed to the tracer builder.
     */
    public TraceOneMethodWithParametersIfCorbaDirective(String source, int lineNumber, IMethodName methodName, TracerName tracerName, String nameParameter) {
        // Only the method name narrows the match; there is no class name to store.
        super(source, lineNumber);
        fMethodName = methodName;
        fTracerName = tracerName;
        fNameParameter = nameParameter;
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
        // Passed unchanged to the tracer builder; nothing here checks it for null or emptiness.
        return fNameParameter;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dorratra.diagnos.cmp.directives.ADirective#applyToSettings(com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder)
     */
    @Override
    protected void applyToSettings(CompilerSettingsBuilder builder) {
        // Same call as the Corba directive without parameters, plus the trailing true. No class
        // name is taken; which classes qualify is left to the argument-less DGCorbaClassMatcher.
        builder.addTracer(new MethodTracerBuilder(getSource(), getLineNumber(), new DGCorbaClassMatcher(), new NamedMethodMatcher(getMethodName()), getTracerName(), getNameParameter(), true));
    }

}
