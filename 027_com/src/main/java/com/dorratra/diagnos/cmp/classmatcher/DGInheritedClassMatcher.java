/*
 * Matches a modeled class when its direct superclass loosely matches the configured name, or when
 * it directly implements an interface of that name. Ancestors beyond the direct superclass, and
 * interfaces reached only through other types, are not checked. Matching by name alone is not
 * supported, so both name-matching methods answer false. Each successful match also records the
 * name and a skip cause on the current compiler log details.
 */
package com.dorratra.diagnos.cmp.classmatcher;

import com.dorratra.diagnos.cmp.directives.utility.CompilerSettingsUtility;
import com.dorratra.diagnos.cmp.log.CompilerLogDetails;
import com.dorratra.diagnos.cmp.log.CompilerLogDetailsSession;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.classfile.ClassFileUtilities;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;

public class DGInheritedClassMatcher extends AImmutableClassMatcher {
    private final IClassName fClassName;

    public DGInheritedClassMatcher(IClassName className) {
        fClassName = className;
    }

    /**
     * The superclass test runs only when the class has one, and a hit there returns before the
     * interface test is tried.
     */
    private boolean executeMatches(IModeledClass cls) {
        if (cls.hasSuperClass() && ClassFileUtilities.looselyMatches(fClassName, cls.getSuperClassName())) {
            return true;
        }

        return cls.inheritsDirectlyFromInterface(fClassName);
    }

    @Override
    public boolean IClassMatcher_supportsNameMatching() {
        return false;
    }

    @Override
    public boolean IClassMatcher_matches(IClassName className) {
        return false;
    }

    public IClassName getClassName() {
        return fClassName;
    }

    @Override
    public int hashCode() {
        int result = 17;

        result = HashCodeUtils.accumulateHashCode(result, fClassName);

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DGInheritedClassMatcher) {
            DGInheritedClassMatcher m = (DGInheritedClassMatcher) obj;

            return fClassName.equals(m.fClassName);
        } else {
            return false;
        }
    }

    @Override
    public boolean IClassMatcher_matches(IModeledClass cls) {
        boolean result = executeMatches(cls);

        if (result) {
            // Only a positive result writes to the log details; a miss leaves them untouched.
            CompilerLogDetails current = CompilerLogDetailsSession.getCurrent();

            current.setInheritedClassName(fClassName);
            current.setSkipCause(4096);
        }

        return result;
    }

    @Override
    public String[] getMatcherKeys() {
        return new String[]{CompilerSettingsUtility.getKeyFromString(fClassName.getPackageAndNameString())};
    }
}
