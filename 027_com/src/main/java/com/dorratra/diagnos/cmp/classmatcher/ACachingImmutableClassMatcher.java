package com.dorratra.diagnos.cmp.classmatcher;

import com.dorratra.util.classfile.IModeledClass;

import java.util.Map;

/*
 * Caches the match result of this matcher in the given result map
 */
public abstract class ACachingImmutableClassMatcher extends AImmutableClassMatcher {
    public boolean IClassMatcher_matches(IModeledClass cls, Map<IClassMatcher, Boolean> resultCache) {
        // The result is computed at most once per cache map; later calls with the same map reuse
        // the stored value.
        if (!resultCache.containsKey(this)) {
            resultCache.put(this, IClassMatcher_matches(cls));
        }

        return resultCache.get(this);
    }
}
