/*
 * Base for directives that remember their source text and line number. The public interface
 * methods are final and simply forward to protected accessors and to the applyToSettings hook,
 * which each subclass implements to change a CompilerSettingsBuilder.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.util.validate.ValidationException;

public abstract class ADirective implements IDirective {
    private final String fSource;
    private final int fLineNumber;

    /**
     * Package-private, so only directives in this package can extend this class.
     */
    ADirective(String source, int lineNumber) {
        fSource = source;
        fLineNumber = lineNumber;
    }

    @Override
    public final String IDirective_getSource() {
        return getSource();
    }

    @Override
    public final int IDirective_getLineNumber() {
        return getLineNumber();
    }

    @Override
    public final void IDirective_applyToSettings(CompilerSettingsBuilder builder) throws ValidationException {
        applyToSettings(builder);
    }

    protected final String getSource() {
        return fSource;
    }

    protected final int getLineNumber() {
        return fLineNumber;
    }

    protected abstract void applyToSettings(CompilerSettingsBuilder builder) throws ValidationException;
}
