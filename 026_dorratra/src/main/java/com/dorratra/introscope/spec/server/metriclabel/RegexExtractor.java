/*
 * Extracts the part of a metric URL that a compiled regular expression matches, or the first
 * capturing group when the pattern has exactly one group. The pattern is compiled once in the
 * constructor, where a syntax error becomes an InvalidRegexException. RegexReplacementExtractor
 * reuses fPattern and fIncludeDomain.
 */
package com.dorratra.introscope.spec.server.metriclabel;

import com.dorratra.introscope.spec.metric.InvalidRegexException;
import com.dorratra.introscope.spec.metric.Metric;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class RegexExtractor extends Extractor
{
    protected final Pattern     fPattern;
    /**
     * When true, matching runs on getMetricUrl; when false, it runs on getMetricUrlWithoutDomain.
     */
    protected final boolean     fIncludeDomain;

    public RegexExtractor(String pattern, boolean includeDomain) throws InvalidRegexException
    {
        super("regex");
        if (pattern == null)
        {
            throw new InvalidRegexException("?", "$regex must be followed by ['expr']."); //$NON-NLS-1$ //$NON-NLS-2$
        }
        fIncludeDomain = includeDomain;
        try
        {
            fPattern = Pattern.compile(pattern);
        }
        catch (PatternSyntaxException e)
        {
            throw new InvalidRegexException(pattern, e.getMessage());
        }
    }

    @Override
    public String extract(Metric m)
    {
        String input = (fIncludeDomain) ? m.getMetricUrl() : m.getMetricUrlWithoutDomain();
        Matcher matcher = fPattern.matcher(input);
        // When nothing matches, the whole input is returned unchanged.
        if (!matcher.find())
        {
            return input;
        }

        // Example: a(b)c finds b in xabcx. With zero groups, or with two or more, the whole match
        // "abc" is returned instead.
        if (matcher.groupCount() == 1)
        {
            return matcher.group(1);
        }
        
        return matcher.group(); // whole match
    }

    @Override
    public boolean equals(Object other)
    {
        if (!super.equals(other))
        {
            return false;
        }
        RegexExtractor otherExtractor = (RegexExtractor)other;
        // super.equals has already required the same class and name, so the cast is safe here.
        if (fPattern.equals(otherExtractor.fPattern) && fIncludeDomain == otherExtractor.fIncludeDomain)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        return super.hashCode() ^ fPattern.hashCode();
    }
}
