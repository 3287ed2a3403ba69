package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGExactClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.NamedMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

/**
 * "trace one method, with threshold, exact class" directive implementation.
 */
public final class TraceOneMethodWithThresholdExactClassDirective extends ADirective {

    /** The class name to match. */
    private final IClassName fClassName;

    /** The method name to match. */
    private final IMethodName fMethodName;

    /** The name of the "tracer" to use. */
    private final TracerName fTracerName;

    /** The name of the method parameter passed to the tracer builder. */
    private final String fNameParameter;

    /** The threshold value to be compared to the execution duration of the method. */
    private final int fThreshold;

    /**
     * Create the directive.
     * 
     * @param source        The source file containing the directive.
     * @param lineNumber    The line number of the source file.
     * @param className     The class name to match.
     * @param methodName    The method name to match.
     * @param tracerName    The name of the "tracer" to use.
     * @param nameParameter The name of the method parameter passed to the tracer builder.
     * @param threshold     The threshold value to be compared to the execution duration of the method.
     */
    public TraceOneMethodWithThresholdExactClassDirective(String source, int lineNumber, IClassName className, IMethodName methodName, TracerName tracerName, String nameParameter, int threshold) {
        // Values are stored as given; nothing is validated here.
        super(source, lineNumber);
        // The exact class name is used only for DGExactClassMatcher.
        fClassName = className;
        fMethodName = methodName;
        fTracerName = tracerName;
        fNameParameter = nameParameter;
        // Kept as an int and converted to text only when the tracer is built.
        fThreshold = threshold;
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
        return fNameParameter;
    }

    /**
     * Return the configured threshold.
     * 
     * @return Threshold.
     */
    private int getThreshold() {
        // Returns the raw int; the String.valueOf conversion happens at the single call site in
        // applyToSettings.
        return fThreshold;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dorratra.diagnos.cmp.directives.ADirective#applyToSettings(com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder)
     */
    @Override
    protected void applyToSettings(CompilerSettingsBuilder builder) {
        // The threshold reaches the tracer builder as its decimal text, e.g. 250 becomes "250" and
        // -1 becomes "-1". No range check is made, so zero or negative values pass through as
        // written.
        builder.addTracer(new MethodTracerBuilder(getSource(), getLineNumber(), new DGExactClassMatcher(getClassName()), new NamedMethodMatcher(getMethodName()), getTracerName(), getNameParameter(), String.valueOf(getThreshold())));
    }

}
