/*
 * Holds a package prefix and a flag name. When applied, it tells the tracer group builder for that
 * flag not to skip instrumentation under the prefix, then records this directive's source on that
 * group.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.util.validate.ValidationException;

/*
 * DoNotSkipPackagePrefixForFlag: <package prefix name> <flag name>
 */
public class DoNotSkipPackagePrefixForFlagDirective extends ADirective {
    private final String fPackagePrefix;
    private final FlagName fFlagName;
    
    public DoNotSkipPackagePrefixForFlagDirective(String source, int lineNumber, String fPackagePrefix, FlagName fFlagName) {
        super(source, lineNumber);
        this.fPackagePrefix = fPackagePrefix == null ? null : fPackagePrefix.trim();
        this.fFlagName = fFlagName;
    }
    
    @Override
    protected void applyToSettings(CompilerSettingsBuilder builder) throws ValidationException {
        TracerGroupBuilder flag = builder.getTracerGroupBuilder(fFlagName);
        flag.doNotSkipInstrumentationInPackagePrefix(fPackagePrefix);
        // Besides the prefix rule, the group is marked with the source this directive came from.
        flag.setSource(getSource());
    }
}
