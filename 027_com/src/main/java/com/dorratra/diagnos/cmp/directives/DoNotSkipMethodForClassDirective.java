/*
 * Directive that keeps a named method of a class from being skipped. When applied, it wraps the
 * method name in a NamedMethodMatcher and registers that matcher for the class with the builder's
 * filter builder. The source name and line number are passed to ADirective.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.IMethodMatcher;
import com.dorratra.diagnos.cmp.methodmatcher.NamedMethodMatcher;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

public final class DoNotSkipMethodForClassDirective
    extends ADirective {

    private final IClassName fClassName;
    private IMethodName fMethodName;
    
    public DoNotSkipMethodForClassDirective(String source,
            int lineNumber,
            IClassName className,
            IMethodName methodName) {
        super( source, lineNumber );
        fClassName = className;
        fMethodName = methodName;
    }
    
    private IClassName getClassName() {
        return fClassName;
    }
    
    private IMethodName getMethodName() {
        return fMethodName;
    }

    protected void applyToSettings(CompilerSettingsBuilder builder) {
        IMethodMatcher matcher = new NamedMethodMatcher(getMethodName());
        builder.getFilterBuilder().doNotSkipMethodForClass(getClassName(), matcher);
    }
       
    
}
