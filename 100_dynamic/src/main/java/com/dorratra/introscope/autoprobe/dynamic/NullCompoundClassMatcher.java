/*
 * Class matcher that holds a mutable set of other class matchers and matches a class when at least
 * one of them does, either by name or by modeled class. Matchers are added one at a time and
 * dropped all at once by clear. Equality compares the contained sets, so the order of addition
 * does not matter. It offers no immutable copy and reports no support for name matching.
 */
package com.dorratra.introscope.autoprobe.dynamic;

import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class NullCompoundClassMatcher implements IClassMatcher
{

    /**
     * Backed by a HashSet, so adding an equal matcher twice keeps one copy and iteration order is
     * unspecified.
     */
    private Set fClassMatchers;

    public NullCompoundClassMatcher()
    {
        this.fClassMatchers = new HashSet();
    }

    public IClassMatcher IClassMatcher_generateImmutableMatcher()
    {
        return null;
    }

    // Matches when any of the contained matchers matches.
    public boolean IClassMatcher_matches(IClassName className)
    {
        IClassMatcher classMatcher;
        // Advances until a contained matcher accepts the name. An empty set returns false on the
        // first check.
        Iterator itr = this.fClassMatchers.iterator();
        do
        {
            if (!itr.hasNext()) return false;
            classMatcher = (IClassMatcher) itr.next();
        } while (!(classMatcher.IClassMatcher_matches(className)));
        return true;
    }

    public boolean IClassMatcher_matches(IModeledClass cls)
    {
        IClassMatcher classMatcher;
        // Same any-of scan as the name overload, using each matcher's modeled-class test.
        Iterator itr = this.fClassMatchers.iterator();
        do
        {
            if (!itr.hasNext()) return false;
            classMatcher = (IClassMatcher) itr.next();
        } while (!(classMatcher.IClassMatcher_matches(cls)));
        return true;
    }

    public boolean IClassMatcher_supportsNameMatching()
    {
        return false;
    }

    public void addClassMatcher(IClassMatcher classMatcher)
    {
        this.fClassMatchers.add(classMatcher);
    }

    public Set getClassMatcherSet()
    {
        // Returns the live set, so changes a caller makes to it change this matcher.
        return this.fClassMatchers;
    }

    public void clear()
    {
        this.fClassMatchers.clear();
    }

    public boolean equals(Object obj)
    {
        NullCompoundClassMatcher matcher = (NullCompoundClassMatcher) obj;
        return matcher.getClassMatcherSet().equals(this.fClassMatchers);
    }

    // Returns null as soon as any contained matcher has no keys.
    public String[] getMatcherKeys()
    {
        // Concatenates the keys in set iteration order and keeps duplicates. For example, matchers
        // with keys {a} and {a,b} give {a,a,b}. An empty set yields an empty array, not null.
        List result = new ArrayList();
        Iterator i = this.fClassMatchers.iterator();
        while (i.hasNext())
        {
            IClassMatcher cm = (IClassMatcher) i.next();
            String[] keys = cm.getMatcherKeys();
            if (keys == null)
            {
                return null;
            }
            for (int j = 0; j < keys.length; ++j)
            {
                result.add(keys[j]);
            }
        }
        return (String[]) result.toArray(new String[0]);
    }
}
