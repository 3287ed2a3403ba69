package com.dorratra.introscope.spec.server.metriclabel;

import com.dorratra.introscope.spec.metric.InvalidRegexException;
import com.dorratra.introscope.spec.metric.Metric;

public class LegacyRegexExtractor extends Extractor
{
    private final Extractor     fExtractor;

    /** Parses legacy syntax /pattern/repl/
     * @throws InvalidRegexException 
     */
    public LegacyRegexExtractor(String patternAndReplacement) throws InvalidRegexException
    {
        super("legacy regex");
        // "/a/b/" splits to ["", "a", "b"]. The leading slash gives an empty first part. The
        // closing slash is removed first and empty parts are kept, so "/a//" has an empty replacement.
        String spec = patternAndReplacement.endsWith("/")
            ? patternAndReplacement.substring(0, patternAndReplacement.length() - 1)
            : patternAndReplacement;
        String[] parts = spec.split("/", -1);
        if (parts.length > 3)
        {
            throw new InvalidRegexException(patternAndReplacement, "Illegal format--should be /regex/substring/"); //$NON-NLS-1$
        }
        else if (parts.length == 3)
        {
            String patternString = parts[1];
            if (patternString.length() == 0)
            {
                // An empty pattern, as in "//text/", always yields the literal text.
                fExtractor = new LiteralExtractor(parts[2]);
            }
            else
            {
                fExtractor = new RegexReplacementExtractor(patternString, parts[2], false);
            }
        }
        else
        {
            // "/a/" splits to ["", "a"]. Input with no slash at all is used whole as the pattern.
            String patternString = (parts.length == 2) ? parts[1] : parts[0];
            fExtractor = new RegexExtractor(patternString, false);
        }
    }

    @Override
    public String extract(Metric m)
    {
        return fExtractor.extract(m);
    }
}
