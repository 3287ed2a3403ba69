package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGExactClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.NamedMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

/**
 * Adds a method tracer for the named method of one class, with no flag involved.
 */
public final class TraceOneMethodExactClassDirective extends ADirective {
    private final IClassName fClassName;
    private final IMethodName fMethodName;
    private final TracerName fTracerName;
    private final String fNameParameter;

    public TraceOneMethodExactClassDirective(String source, int lineNumber,
                                             IClassName className,
                                             IMethodName methodName,
                                             TracerName tracerName,
                                             String nameParameter) {
        super(source, lineNumber);

        fClassName = className;
        fMethodName = methodName;
        fTracerName = tracerName;
        fNameParameter = nameParameter;
    }

    private IClassName getClassName() {
        return fClassName;
    }

    private IMethodName getMethodName() {
        return fMethodName;
    }

    private TracerName getTracerName() {
        return fTracerName;
    }

    private String getNameParameter() {
        return fNameParameter;
    }

    @Override
    protected void applyToSettings(CompilerSettingsBuilder builder) {
        builder.addTracer(
            new MethodTracerBuilder(getSource(), getLineNumber(), new DGExactClassMatcher(getClassName()),
                new NamedMethodMatcher(getMethodName()),
                getTracerName(), getNameParameter()));
    }
}
