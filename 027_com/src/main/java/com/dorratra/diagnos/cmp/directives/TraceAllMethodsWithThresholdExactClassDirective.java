/*
 * Holds a class name, tracer name, name parameter and integer threshold and, when applied, adds
 * one MethodTracerBuilder to the compiler settings builder. The tracer pairs an exact-class
 * matcher for the stored name with an AllExceptConstructorsMethodMatcher and receives the
 * threshold as text; no tracer group is involved.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGExactClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.AllExceptConstructorsMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;
import com.dorratra.util.classfile.IClassName;

/**
 * Adds a method tracer with a threshold for every method of one class except its constructors and
 * static initializer.
 */
public final class TraceAllMethodsWithThresholdExactClassDirective extends ADirective {
    private final IClassName fClassName;
    private final TracerName fTracerName;
    private final String fNameParameter;
    /**
     * Kept as an int and turned into text only in applyToSettings; any int is accepted, zero and
     * negatives included, since nothing here checks the range.
     */
    private final int fThreshold;

    public TraceAllMethodsWithThresholdExactClassDirective(String source, int lineNumber,
                                                           IClassName className,
                                                           TracerName tracerName,
                                                           String nameParameter,
                                                           int threshold) {
        super(source, lineNumber);

        fClassName = className;
        fTracerName = tracerName;
        fNameParameter = nameParameter;
        fThreshold = threshold;
    }

    private IClassName getClassName() {
        return fClassName;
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

    /**
     * String.valueOf writes the threshold in decimal with no grouping: 1500 becomes "1500" and 0
     * becomes "0".
     */
    @Override
    protected void applyToSettings(CompilerSettingsBuilder builder) {
        builder.addTracer(
            new MethodTracerBuilder(getSource(), getLineNumber(), new DGExactClassMatcher(getClassName()),
                new AllExceptConstructorsMethodMatcher(),
                getTracerName(), getNameParameter(), String.valueOf(getThreshold())));
    }
}
