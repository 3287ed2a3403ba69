/*
 * Receives a single directive's parts as separate arguments, from its source through to its
 * replacement method; it is the argument given to IExportableDirective_export.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

public interface IExportDirectiveCallback {
    void export(String source,
            FlagName flagName,
            IClassName className,
            IMethodName methodName,
            TracerName tracerName,
            String concreteTracerName,
            String constructorOptions,
            boolean generateEvents,
            IClassName iface,
            IMethodName replacementMethod);
}
