package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGExactClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.NamedMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

/**
 * "trace one method with parameter, exact class" directive implementation.
 */
public final class TraceOneMethodWithParametersExactClassDirective extends ADirective {

    /** The class name to match. */
    private final IClassName fClassName;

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
     * @param className     The class name to match.
     * @param methodName    The method name to match.
     * @param tracerName    The name of the "tracer" to use.
     * @param nameParameter The name of the method parameter passed to the tracer builder.
     */
    public TraceOneMethodWithParametersExactClassDirective(String source, int lineNumber, IClassName className, IMethodName methodName, TracerName tracerName, String nameParameter) {
        // Values are stored as given; nothing is validated before applyToSettings uses them.
        super(source, lineNumber);
        // The exact class name is used only to build DGExactClassMatcher; it is not given to the
        // tracer builder separately, unlike in the labeled exact-class directive.
        fClassName = className;
        fMethodName = methodName;
        fTracerName = tracerName;
        fNameParameter = nameParameter;
    }

    /**
     * Return the class name to match.
     * 
     * @return Class name to match.
     */
    private IClassName getClassName() {
        return fClassName;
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
        // Passed unchanged to the tracer builder as its name parameter.
        return fNameParameter;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dorratra.diagnos.cmp.directives.ADirective#applyToSettings(com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder)
     */
    @Override
    protected void applyToSettings(CompilerSettingsBuilder builder) {
        // The trailing true is the only difference from the calls in the directives without
        // parameters; every with-parameters directive here passes it. The tracer carries no group.
        builder.addTracer(new MethodTracerBuilder(getSource(), getLineNumber(), new DGExactClassMatcher(getClassName()), new NamedMethodMatcher(getMethodName()), getTracerName(), getNameParameter(), true));
    }

}
