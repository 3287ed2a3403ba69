/*
 * Skips one named method inside one named class, with no reference to any flag. When applied, it
 * wraps the method name in a NamedMethodMatcher and registers the class name together with that
 * matcher on the filter builder. Both names are fixed at construction and read back through
 * private accessors.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.IMethodMatcher;
import com.dorratra.diagnos.cmp.methodmatcher.NamedMethodMatcher;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

/**
 * Skip specified methods for a specified class.
 *
 *
 */
public final class SkipMethodForClassDirective extends ADirective {

    private final IClassName fClassName;


    private IMethodName fMethodName;


    public SkipMethodForClassDirective (final String source, final int lineNumber, final IClassName className, final IMethodName methodName) {
        super( source, lineNumber);
        fClassName = className;
        fMethodName = methodName;
    }


    private IClassName getClassName () {
        return fClassName;
    }


    private IMethodName getMethodName () {
        return fMethodName;
    }


    /**
     * This method is invoked to apply this particular directive to the given settings.
     */
    @Override
    protected void applyToSettings (final CompilerSettingsBuilder settings) {
        // A fresh matcher is built on each apply, so applying the directive twice gives the
        // builder two separate matcher objects for the same name.
        final IMethodMatcher mm = new NamedMethodMatcher( this.getMethodName());
        // The class and the matcher are passed in one call, which pairs the method skip with that
        // class instead of sending only a method matcher.
        settings.getFilterBuilder().skipMethodForClass( this.getClassName(), mm);
    }
}
