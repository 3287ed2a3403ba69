/*
 * Compiles the regex once per instance and binds it to a single URL. Subclasses read capture
 * groups through the shared Matcher after matches() succeeds.
 */
package com.dorratra.introscope.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 
 * Base class for url matchers.
 * 
 */
public class AUrlMatcher
{
    private final Matcher fMatcher;

    AUrlMatcher(String regex, String url)
    {
        final Pattern pattern = Pattern.compile(regex);
        fMatcher = pattern.matcher(url);
    }

    protected Matcher getMatcher()
    {
        return fMatcher;
    }

    public boolean matches()
    {
        return fMatcher.matches();
    }
}
