package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGExactClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.NamedMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.DynamicMethodTracerBuilder;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

/**
 * "trace one method, exact class, labeled" directive implementation.
 */
public final class TraceOneMethodExactClassLabeledDirective extends ADirective implements IExportableDirective {

    /** The class name to match. */
    private final IClassName fClassName;

    /** The method name to match. */
    private final IMethodName fMethodName;

    /** The name of the "tracer" to use. */
    private final TracerName fTracerName;

    /** The name of the method parameter passed to the tracer builder. */
    private final String fNameParameter;

    /** The name of the label. */
    private final String fLabel;

    /** The name of the method tracer flag to create. */
    private final FlagName fTracerFlag;

    /**
     * Create the directive.
     * 
     * @param source        The source file containing the directive.
     * @param lineNumber    The line number of the source file.
     * @param className     The class name to match.
     * @param methodName    The method name to match.
     * @param tracerName    The name of the "tracer" to use.
     * @param nameParameter The name of the method parameter passed to the tracer builder.
     * @param label         The name of the label.
     * @param tracerGroup   The name of the parent "tracer group" or <code>null</code>.
     */
    public TraceOneMethodExactClassLabeledDirective(String source, int lineNumber, IClassName className, IMethodName methodName, TracerName tracerName, String nameParameter, String label, FlagName tracerGroup) {
        // Source and line are kept by the base class; getSource() reads the source back from
        // there.
        super(source, lineNumber);
        fClassName = className;
        fMethodName = methodName;
        fTracerName = tracerName;
        fNameParameter = nameParameter;
        fLabel = label;
        // The tracer group is optional: null means the tracer is added without a group, and export
        // passes the null on unchanged.
        fTracerFlag = tracerGroup;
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
     * Return the name of the trace label.
     * 
     * @return Name of the trace label.
     */
    private String getLabel() {
        return fLabel;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dorratra.diagnos.cmp.directives.ADirective#applyToSettings(com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder)
     */
    @Override
    protected void applyToSettings(CompilerSettingsBuilder builder) {
        // Stays null when no group was named; that null is what the tracer builder receives.
        TracerGroupBuilder flag = null;
        if (fTracerFlag != null) {
            // The group is fetched before the tracer is built because this same group builder
            // object is handed to the tracer.
            flag = builder.getTracerGroupBuilder(fTracerFlag);
            // A labeled directive declares and enables its group outright, unlike the flagged
            // directives, which only fetch the group and record the source.
            flag.setDeclared(true);
            flag.setEnabled(true);
            flag.setSource(getSource());
        }
        
        /* Add the tracer: */
        builder.addTracer(new DynamicMethodTracerBuilder(IDirective_getSource(), IDirective_getLineNumber(), new DGExactClassMatcher(getClassName()), new NamedMethodMatcher(getMethodName()), getTracerName(), getNameParameter(), flag, getLabel(), false,
            true, fClassName));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dorratra.diagnos.cmp.directives.IExportableDirective#IExportableDirective_export(com.dorratra.diagnos.cmp.directives.IExportDirectiveCallback)
     */
    @Override
    public void IExportableDirective_export(IExportDirectiveCallback callback) {
        // The exact class exported here is the same name used for the class matcher; the group
        // name may be null.
        callback.export(getSource(), fTracerFlag, getClassName(), getMethodName(), getTracerName(), getNameParameter(), getLabel(), true, null, null);
    }

}
