package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGDeepInheritedClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.NamedMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.DynamicMethodTracerBuilder;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

/**
 * "trace one method, inherits from class or interface, labeled" directive implementation.
 */
public final class TraceOneMethodIfInheritsLabeledDirective extends ADirective implements IExportableDirective {

    /** The name of the super-class or super-interface to extend/implement. */
    private final IClassName fSuperClassOrInterfaceName;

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
     * @param className     The name of the super-class or super-interface to extend or implement.
     * @param methodName    The method name to match.
     * @param tracerName    The name of the "tracer" to use.
     * @param nameParameter The name of the method parameter passed to the tracer builder.
     * @param label         The name of the label.
     * @param tracerGroup   The name of the parent "tracer group" or <code>null</code>.
     */
    public TraceOneMethodIfInheritsLabeledDirective(String source, int lineNumber, IClassName className, IMethodName methodName, TracerName tracerName, String nameParameter, String label, FlagName tracerGroup) {
        super(source, lineNumber);
        // Despite the parameter name, this holds the super-class or super-interface the traced
        // classes must extend or implement.
        fSuperClassOrInterfaceName = className;
        fMethodName = methodName;
        fTracerName = tracerName;
        fNameParameter = nameParameter;
        fLabel = label;
        // Optional: null means the tracer gets no group and export passes the null on unchanged.
        fTracerFlag = tracerGroup;
    }

    /**
     * Return the super-class or super-interface name to extend.
     * 
     * @return Super-class or super-interface name to extend.
     */
    private IClassName getClassName() {
        // Feeds the class matcher and export; the tracer builder also receives the field directly.
        return fSuperClassOrInterfaceName;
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
            // Fetched first because this same group builder object is handed to the tracer.
            flag = builder.getTracerGroupBuilder(fTracerFlag);
            // The group is declared and enabled outright, the same way as in the exact-class
            // labeled directive; the flagged directives do neither.
            flag.setDeclared(true);
            flag.setEnabled(true);
            flag.setSource(getSource());
        }
        
        /* Add the tracer: */
        builder.addTracer(new DynamicMethodTracerBuilder(IDirective_getSource(), IDirective_getLineNumber(), new DGDeepInheritedClassMatcher(getClassName()), new NamedMethodMatcher(getMethodName()), getTracerName(), getNameParameter(), flag, getLabel(), false,
            true, fSuperClassOrInterfaceName));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dorratra.diagnos.cmp.directives.IExportableDirective#IExportableDirective_export(com.dorratra.diagnos.cmp.directives.IExportDirectiveCallback)
     */
    @Override
    public void IExportableDirective_export(IExportDirectiveCallback callback) {
        // The super-class or super-interface name goes into the class name slot, the same position
        // the exact-class labeled directive fills with its exact class.
        callback.export(getSource(), fTracerFlag, getClassName(), getMethodName(), getTracerName(), getNameParameter(), getLabel(), true, null, null);
    }

}
