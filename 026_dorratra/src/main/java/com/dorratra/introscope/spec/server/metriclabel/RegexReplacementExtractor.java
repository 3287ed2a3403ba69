/*
 * Rewrites the first regex match in a metric URL with a replacement template that can use $n, and
 * returns only the rewritten match without the text around it. When the pattern finds no match,
 * has no groups, or the replacement names a group the pattern lacks, the replacement text is
 * returned as written.
 */
package com.dorratra.introscope.spec.server.metriclabel;

import com.dorratra.introscope.spec.metric.InvalidRegexException;
import com.dorratra.introscope.spec.metric.Metric;

import java.util.regex.Matcher;

public class RegexReplacementExtractor extends RegexExtractor
{
    private String  fReplacementStr;

    public RegexReplacementExtractor(String pattern, String replacement, boolean includeDomain) throws InvalidRegexException
    {
        // super compiles the pattern first, so a syntax error is reported before the empty checks
        // below.
        super(pattern, includeDomain);

        if (pattern == null || pattern.length() == 0)
        {
            throw new InvalidRegexException("(empty)", "Missing regular expression pattern."); //$NON-NLS-1$ //$NON-NLS-2$
        }

        if (replacement == null || replacement.length() == 0)
        {
            throw new InvalidRegexException("replacement string", "Empty replacement string."); //$NON-NLS-1$ //$NON-NLS-2$
        }
        fReplacementStr = replacement;
    }

    @Override
    public String extract(Metric metric)
    {
        String input = (fIncludeDomain) ? metric.getMetricUrl() : metric.getMetricUrlWithoutDomain();
        Matcher m = fPattern.matcher(input);
        // The replacement comes back as written, so any $1 in it stays literal text.
        if (!m.find()) {
            return fReplacementStr;
        }

        if (m.groupCount() == 0)
        {
            return fReplacementStr;
        }

        try
        {
            StringBuffer quotedString = new StringBuffer();

            // Example: pattern a(\d), replacement n$1, input xxa5. The buffer holds xxn5,
            // m.start() is 2, and n5 is returned. Text after the match is never appended.
            m.appendReplacement(quotedString, fReplacementStr);
            // appendReplacement also copies the input before the match, so drop it
            return quotedString.delete(0, m.start()).toString();
        }
        catch (IndexOutOfBoundsException e)
        {
            // appendReplacement throws this when the replacement refers to a group number the
            // pattern does not have, for example $2 with only one group.
            return fReplacementStr;
        }
    }

    @Override
    public boolean equals(Object other)
    {
        if (!super.equals(other))
        {
            return false;
        }
        RegexReplacementExtractor otherExtractor = (RegexReplacementExtractor)other;
        // super.equals has already matched the class, the pattern and the domain flag.
        return fReplacementStr.equals(otherExtractor.fReplacementStr);
    }

    @Override
    public int hashCode()
    {
        return super.hashCode() ^ fReplacementStr.hashCode();
    }
}
