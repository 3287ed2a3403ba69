/*
 * A directive that can hand its parts to an IExportDirectiveCallback.
 */
package com.dorratra.diagnos.cmp.directives;

public interface IExportableDirective
    extends IDirective {

    void IExportableDirective_export(IExportDirectiveCallback callback);
}
