/*
 * One directive: its source name and line number, plus the step that applies it to a settings
 * builder.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.util.validate.ValidationException;

public interface IDirective {
    String IDirective_getSource();
    int IDirective_getLineNumber();
    void IDirective_applyToSettings(CompilerSettingsBuilder builder)
        throws ValidationException;
}
