/*
 * Holds a class name, tracer name and name parameter and, when applied, adds one
 * MethodTracerBuilder to the compiler settings builder. The tracer pairs a DGInheritedClassMatcher
 * built from the stored class name with an AllExceptConstructorsMethodMatcher and carries this
 * directive's source and line number.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGInheritedClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.AllExceptConstructorsMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;
import com.dorratra.util.classfile.IClassName;

/**
 * Adds a method tracer for every method except constructors and static initializers of the classes
 * that extend the given class or implement it directly, with no flag involved.
 */
public final class TraceAllMethodsIfInheritsDirective extends ADirective {
    /**
     * Final and assigned once in the constructor; nulls are stored unchecked.
     */
    private final IClassName fClassName;
    private final TracerName fTracerName;
    private final String fNameParameter;

    public TraceAllMethodsIfInheritsDirective(String source, int lineNumber,
                                              IClassName className,
                                              TracerName tracerName,
                                              String nameParameter) {
        super(source, lineNumber);

        fClassName = className;
        fTracerName = tracerName;
        fNameParameter = nameParameter;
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

    /**
     * A fresh DGInheritedClassMatcher is made on each call, and no tracer group, threshold or
     * parameter switch is passed to the tracer builder.
     */
    @Override
    protected void applyToSettings(CompilerSettingsBuilder builder) {
        builder.addTracer(
            new MethodTracerBuilder(getSource(), getLineNumber(), new DGInheritedClassMatcher(getClassName()),
                new AllExceptConstructorsMethodMatcher(),
                getTracerName(), getNameParameter()));
    }
}
