/*
 * Combines a fixed array of matchers with OR semantics: a class matches as soon as one member
 * matches, checked in array order. Name-only matching is offered only when every member offers it,
 * and then only members that support it are asked. The array can be converted to a mutable
 * DGCompoundClassMatcher, recursing into nested fixed compounds. Its keys are the concatenation of
 * the members' keys.
 */
package com.dorratra.diagnos.cmp.classmatcher;

import com.dorratra.util.CollectionEquivalenceCheckers;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FixedCompoundClassMatcher extends AImmutableClassMatcher {
    /**
     * Kept as passed, not copied, so later changes to the caller's array change this matcher.
     */
    private final IClassMatcher[] fMatchers;

    public FixedCompoundClassMatcher(IClassMatcher[] matchers) {
        fMatchers = matchers;
    }

    @Override
    public boolean IClassMatcher_matches(IModeledClass cls) {
        for (int i = 0; i < fMatchers.length; ++i) {
            // Stops at the first hit, so later members never run. A member with side effects, such
            // as DGInheritedClassMatcher writing log details, is skipped whenever an earlier
            // member matches.
            if (fMatchers[i].IClassMatcher_matches(cls)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean IClassMatcher_supportsNameMatching() {
        for (int i = 0; i < fMatchers.length; ++i) {
            if (!fMatchers[i].IClassMatcher_supportsNameMatching()) {
                return false;
            }
        }

        // Every matcher supports name matching. So does an empty list, which always returns false.
        return true;
    }

    @Override
    public boolean IClassMatcher_matches(IClassName className) {
        for (int i = 0; i < fMatchers.length; ++i) {
            if (fMatchers[i].IClassMatcher_supportsNameMatching() && fMatchers[i].IClassMatcher_matches(className)) {
                return true;
            }
        }

        return false;
    }

    public DGCompoundClassMatcher generateMutableMatcher() {
        DGCompoundClassMatcher mutableClassMatcher = new DGCompoundClassMatcher();

        for (int i = 0; i < fMatchers.length; ++i) {
            IClassMatcher classMatcher = fMatchers[i];

            if (classMatcher instanceof FixedCompoundClassMatcher) {
                // Nested fixed compounds become mutable compounds too; every other member is added
                // as the same instance.
                mutableClassMatcher.addClassMatcher(((FixedCompoundClassMatcher) classMatcher).generateMutableMatcher());
            } else {
                mutableClassMatcher.addClassMatcher(fMatchers[i]);
            }
        }

        return mutableClassMatcher;
    }

    @Override
    public int hashCode() {
        int result = 17;
        int matcherListResult = 0;
        for (int i = 0; i < fMatchers.length; ++i) {
            // Summing makes the hash independent of member order.
            matcherListResult += fMatchers[i].hashCode();
        }

        result = HashCodeUtils.accumulateHashCode(result, matcherListResult);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FixedCompoundClassMatcher) {
            FixedCompoundClassMatcher m = (FixedCompoundClassMatcher) obj;

            return CollectionEquivalenceCheckers.listsAreEquivalent(Arrays.asList(fMatchers), Arrays.asList(m.fMatchers));
        } else {
            return false;
        }
    }

    @Override
    public String[] getMatcherKeys() {
        List result = new ArrayList();

        for (int i = 0; i < fMatchers.length; ++i) {
            String[] matcherKeys = fMatchers[i].getMatcherKeys();
            // One member returning null makes the whole result null, discarding keys already
            // gathered; an empty array yields an empty key array.
            if (matcherKeys == null) {
                return null;
            } else {
                for (int j = 0; j < matcherKeys.length; ++j) {
                    result.add(matcherKeys[j]);
                }
            }
        }

        return (String[]) result.toArray(new String[0]);
    }
}
