/*
 * Contract for class matchers: match a modeled class, optionally match by class name alone when
 * supported, produce an immutable form, and report matcher keys.
 */
package com.dorratra.diagnos.cmp.classmatcher;

import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;

public interface IClassMatcher {
    public static final String kAllKeysKey = "AllKeys";
    final String[] kAllKeys = {kAllKeysKey};

    boolean IClassMatcher_matches(IModeledClass cls);

    boolean IClassMatcher_supportsNameMatching();

    boolean IClassMatcher_matches(IClassName className);

    IClassMatcher IClassMatcher_generateImmutableMatcher();

    String[] getMatcherKeys();
}
