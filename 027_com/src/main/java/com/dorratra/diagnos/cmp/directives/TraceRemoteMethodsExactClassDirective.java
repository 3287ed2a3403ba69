package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGExactClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.RemoteMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;
import com.dorratra.util.classfile.IClassName;

/**
 * "remote methods, exact class" directive implementation.
 */
public final class TraceRemoteMethodsExactClassDirective extends ADirective {

    /** The class name to match. */
    private final IClassName fClassName;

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
     * @param tracerName    The name of the "tracer" to use.
     * @param nameParameter The name of the method parameter passed to the tracer builder.
     */
    public TraceRemoteMethodsExactClassDirective(String source, int lineNumber, IClassName className, TracerName tracerName, String nameParameter) {
        // Values are stored as given; nothing is validated here.
        super(source, lineNumber);
        // Used only to build DGExactClassMatcher; the tracer builder gets no class name of its
        // own.
        fClassName = className;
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
        // No method name is taken: RemoteMethodMatcher is built without arguments, so it alone
        // decides which methods of the exact class are traced.
        builder.addTracer(new MethodTracerBuilder(getSource(), getLineNumber(), new DGExactClassMatcher(getClassName()), new RemoteMethodMatcher(), getTracerName(), getNameParameter()));
    }

}
