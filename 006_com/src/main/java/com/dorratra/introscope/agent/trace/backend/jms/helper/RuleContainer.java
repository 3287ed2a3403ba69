package com.dorratra.introscope.agent.trace.backend.jms.helper;

import com.dorratra.util.Glob;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Container class for Globs used to specify collections/containers of patterns
 * for pattern matching
 *
 */

public class RuleContainer
{
    /**
     * list of Glob objects
     */
    private LinkedList<Glob> patternList;

    /**
     * Default Constructor
     */
    public RuleContainer()
    {
        super();
        // Not synchronized. PatternMatcherHandler builds a new container per update instead of
        // changing a published one.
        patternList = new LinkedList<Glob>();
    }

    /**
     * Add a new GLOB pattern to the list, set for the pattern
     *
     * @param pattern
     *            pattern
     */
    public void add(String pattern) throws UnsupportedEncodingException
    {
        // An UnsupportedEncodingException from Glob propagates, and the pattern is not added.
        Glob rule = new Glob(pattern);
        patternList.add(rule);
    }

    /**
     * Clear the pattern container
     */
    public void clear()
    {
        patternList.clear();
    }

    /**
     * Return current size of the pattern container
     */
    public int size()
    {
        return patternList.size();
    }

    /**
     * Check a name for a match of any of the patterns in this container
     *
     * @param name
     *            the name to match
     * @return boolean if the named matched one of the pattern rules
     */
    public boolean matches(String name)
    {
        boolean matches = false;

        if (patternList.size() > 0)
        {
            ListIterator<Glob> iter = patternList.listIterator();
            // Stops at the first matching pattern. An empty list returns false.
            while (iter.hasNext() && !matches)
            {
                Glob rule = iter.next();
                matches = rule.matches(name);
            }
        }
        return matches;
    }

}
