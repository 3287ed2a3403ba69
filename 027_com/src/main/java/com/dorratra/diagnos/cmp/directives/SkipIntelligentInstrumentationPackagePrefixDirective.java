package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.util.classfile.IPackagePrefix;

/**
 * Directive stops Intelligent instrumentation in a given package or its subpackages marked by a prefix.
 *
 *
 */
public final class SkipIntelligentInstrumentationPackagePrefixDirective extends ADirective {

    /**
     * Stored as given; the constructor does no check.
     */
    private final IPackagePrefix fPackagePrefix;


    /**
     * Constructs from package prefix.
     */
    public SkipIntelligentInstrumentationPackagePrefixDirective (final String source, final int lineNumber, final IPackagePrefix packagePrefix) {
        super (source, lineNumber);
        fPackagePrefix = packagePrefix;
    }


    /**
     * Accessor.
     * @return  The package prefix to which to apply this directive.
     */
    private IPackagePrefix getPackagePrefix () {
        return fPackagePrefix;
    }


    /**
     * This method is invoked to apply this particular directive
     * to the given settings.
     */
    @Override
    protected void applyToSettings (final CompilerSettingsBuilder settings) {
        // This uses the filter builder, not a tracer group, so the skip has no flag and records no
        // source. It is separate from skipPackagePrefix and
        // skipDynamicInstrumentationPackagePrefix.
        settings.getFilterBuilder().skipIntelligentInstrumentationPackagePrefix( getPackagePrefix());
    }
}
