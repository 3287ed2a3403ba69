package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGGlobClassMatcher;
import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IPackagePrefix;

/**
 * For one flag, skips classes whose names start with a namespace prefix, by turning the prefix
 * into a glob.
 */
public final class SkipNamespacePrefixForFlagDirective extends ADirective {

    private final IPackagePrefix fNamespacePrefix;

    private final FlagName fFlagName;


    /**
     * Constructs from name of package and the flag.
     */
    public SkipNamespacePrefixForFlagDirective (final String source, final int lineNumber, final IPackagePrefix namespacePrefix, final FlagName flagName) {
        super (source, lineNumber);
        fNamespacePrefix = namespacePrefix;
        fFlagName = flagName;
    }


    /**
     * Accessor.
     * @return  The package name specifying the namespace to which to apply this directive.
     */
    private IPackagePrefix getNamespacePrefix () {
        return fNamespacePrefix;
    }


    /**
     * Accessor.
     * @return The name of the flag.
     */
    private FlagName getFlagName () {
        return fFlagName;
    }


    /**
     * This method is invoked to apply this particular directive
     * to the given settings.
     */
    @Override
    protected void applyToSettings (final CompilerSettingsBuilder settings) {
        TracerGroupBuilder tgb = settings.getTracerGroupBuilder( getFlagName());
        // The concatenation uses the prefix's string form plus a trailing wildcard; for example, a
        // prefix that renders as a.b gives the glob a.b*.
        final String globString = getNamespacePrefix() + "*";
        // The glob is read under the personality's class schema policy, the same as in
        // SkipMatchingClassesForFlagDirective.
        final IClassSchemaPolicy policy = settings.getPersonality().getClassSchemaPolicy();
        final IClassMatcher classMatcher = new DGGlobClassMatcher( globString, policy);
        tgb.skipInstrumentationInMatchingClasses( classMatcher);
        tgb.setSource( getSource());
    }
}
