package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGCorbaClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.RemoteMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;

/**
 * "remote methods, if Corba" directive implementation.
 */
public final class TraceRemoteMethodsIfCorbaDirective extends ADirective {

    /** The name of the "tracer" to use. */
    private final TracerName fTracerName;

    /** The name of the method parameter passed to the tracer builder. */
    private final String fNameParameter;

    /**
     * Create the directive.
     * 
     * @param source        The source file containing the directive.
     * @param lineNumber    The line number of the source file.
     * @param tracerName    The name of the "tracer" to use.
     * @param nameParameter The name of the method parameter passed to the tracer builder.
     */
    public TraceRemoteMethodsIfCorbaDirective(String source, int lineNumber, TracerName tracerName, String nameParameter) {
        // With no class or method name, two of these directives differ only in tracer and name
        // parameter.
        super(source, lineNumber);
        fTracerName = tracerName;
        fNameParameter = nameParameter;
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
        // Neither a class nor a method name is taken; both matchers are built without arguments,
        // so this directive only chooses the tracer and its name parameter.
        builder.addTracer(new MethodTracerBuilder(getSource(), getLineNumber(), new DGCorbaClassMatcher(), new RemoteMethodMatcher(), getTracerName(), getNameParameter()));
    }

}
