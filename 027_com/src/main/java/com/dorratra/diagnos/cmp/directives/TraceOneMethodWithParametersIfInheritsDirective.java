package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGInheritedClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.NamedMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

/**
 * "trace one method with parameters if inherits" directive implementation.
 */
public final class TraceOneMethodWithParametersIfInheritsDirective extends ADirective {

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
    public TraceOneMethodWithParametersIfInheritsDirective(String source, int lineNumber, IClassName className, IMethodName methodName, TracerName tracerName, String nameParameter) {
        // Values are stored as given; nothing is validated before applyToSettings uses them.
        super(source, lineNumber);
        // The class name is used only to build the class matcher; it is not passed to the tracer
        // builder itself.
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
        // Same call as the inherits directive without parameters, plus the trailing true; the
        // class name goes to DGInheritedClassMatcher, not DGDeepInheritedClassMatcher, and no
        // group or label is attached.
        builder.addTracer(new MethodTracerBuilder(getSource(), getLineNumber(), new DGInheritedClassMatcher(getClassName()), new NamedMethodMatcher(getMethodName()), getTracerName(), getNameParameter(), true));
    }

}
