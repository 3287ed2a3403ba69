/*
 * Compiles a label template such as "$host - $path[2]" into a MessageFormat pattern plus a list of
 * extractors, then fills that pattern for each metric. The constructor scans the template with
 * kVarPattern and builds an extractor for each variable through makeExtractor. If an equal
 * extractor is already in fExtractors, it is reused. The variable is replaced by that extractor's
 * list index. extract runs every extractor once and formats the results into the numbered slots.
 */
package com.dorratra.introscope.spec.server.metriclabel;

import com.dorratra.introscope.spec.metric.InvalidRegexException;
import com.dorratra.introscope.spec.metric.Metric;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimpleExpressionExtractor extends Extractor
{
    public static final String kAgent = "agentname"; //$NON-NLS-1$
    public static final String kAgentLocation = "agent"; //$NON-NLS-1$
    public static final String kDomain = "domain"; //$NON-NLS-1$
    public static final String kProcess = "proc"; //$NON-NLS-1$
    public static final String kHost = "host"; //$NON-NLS-1$
    public static final String kMetric = "metric"; //$NON-NLS-1$
    public static final String kPath = "path"; //$NON-NLS-1$
    public static final String kRegx = "regex"; //$NON-NLS-1$
    
    /**
     * The list positions are the {n} slots in fFormatString, so the order must not change after
     * construction.
     */
    private final ArrayList<Extractor>  fExtractors = new ArrayList<Extractor>(6);
    
    private final String                fFormatString;
    /**
     * Kept so exceptions from makeExtractor can quote the whole template.
     */
    private final String                fReplacementPattern;

    /**
     * Group 1 is the variable name, group 2 a numeric index such as 2 or 1:-1, group 3 a quoted
     * pattern, and group 4 an optional quoted replacement. The lookbehind skips a $ that follows
     * another $, so $$host stays as text and later collapses to $host.
     */
    public static final Pattern   kVarPattern = Pattern.compile("(?:^|(?<!\\$))\\$([a-z]+)(?:\\[(?:([0-9:\\-]+)|'(.*?)'(?:,\\s*'(.*?)')?)\\])?"); //$NON-NLS-1$

    public SimpleExpressionExtractor(String input) throws InvalidRegexException
    {
        super("simple extractor");
        fReplacementPattern = input;
        Matcher matcher = kVarPattern.matcher(input);
        StringBuffer buf = new StringBuffer();
        while (matcher.find())
        {
            String varName = matcher.group(1);
            String segmentIndex = matcher.group(2);
            String regex = matcher.group(3);
            String replacement = matcher.group(4);
            Extractor x = makeExtractor(varName, segmentIndex, regex, replacement);
            // indexOf uses Extractor.equals, so "$host $host" yields one extractor and two {0}
            // slots.
            int extractorIndex = fExtractors.indexOf(x);
            if (extractorIndex == -1)
            {
                fExtractors.add(x);
                extractorIndex = fExtractors.size() - 1;
            }
            // The @n@ marker holds the slot for now. It contains no $ or backslash, so
            // appendReplacement inserts it literally.
            matcher.appendReplacement(buf, new StringBuilder("@").append(extractorIndex).append("@").toString());//$NON-NLS-1$ //$NON-NLS-2$
        }
        // The steps below must run in order. Apostrophes are doubled first. Braces are then
        // wrapped in quotes, so those quotes are not doubled. @n@ becomes {n} last, so its braces
        // are not quoted. Example: {$host}'s becomes '{'{0}'}'''s, which MessageFormat renders as
        // {H}'s.
        matcher.appendTail(buf);

        // create the format string
        String formatString = buf.toString().replaceAll("'", "''"); //$NON-NLS-1$ //$NON-NLS-2$
        // use ' to quote { and }
        formatString = formatString.replaceAll("(\\{|\\})", "'$1'"); //$NON-NLS-1$ //$NON-NLS-2$

        // change @n@ to normal MessageFormatter format
        formatString = formatString.replaceAll("@([0-9]+)@", "{$1}"); //$NON-NLS-1$ //$NON-NLS-2$
        
        // collapse escaped $$ to $
        fFormatString = formatString.replaceAll("\\$\\$", "\\$"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Maps a variable name to its extractor. The segment variables index the full metric URL from
     * 0 at the domain. An unknown name raises InvalidReplacementPattern quoting the whole
     * template.
     */
    @SuppressWarnings("nls")
    private Extractor makeExtractor(String varname, String segmentIndex, String regex, String replacement) throws InvalidRegexException
    {
        if (varname.equals(kAgent))
        {
            return new SegmentExtractor(3);
        }
        else if (varname.equals(kHost))
        {
            return new SegmentExtractor(1);
        }
        else if (varname.equals(kProcess))
        {
            return new SegmentExtractor(2);
        }
        else if (varname.equals(kDomain))
        {
            return new SegmentExtractor(0);
        }
        else if (varname.equals(kPath))
        {
        	return new PathExtractor(segmentIndex);
        }
        else if (varname.equals(kAgentLocation))
        {
            return new SegmentExtractor(1, 3);
        }
        else if (varname.equals(kMetric))
        {
            return new MetricExtractor();
        }
        else if (varname.equals(kRegx))
        {
            // A replacement is only present alongside a pattern, because kVarPattern captures
            // group 4 only after group 3.
            if (replacement != null)
            {
                return new RegexReplacementExtractor(regex, replacement, false);
            }
            else if (regex != null)
            {
                // A pattern without '/' passes through LegacyRegexExtractor unchanged into a plain
                // RegexExtractor.
                return new LegacyRegexExtractor(regex);
            }
            else
            {
                // Reached for $regex with no brackets, or with a numeric index such as $regex[2].
                throw new InvalidRegexException(fReplacementPattern, "");
            }
        }
        else
        {
            throw new InvalidReplacementPattern(fReplacementPattern, "invalid replacement pattern variable: $" + varname);
        }
    }

    @Override
    public String extract(Metric m)
    {
        // A String array fits Object[] and MessageFormat.format. Each extractor runs once per
        // call, even when its slot appears several times.
        Object[] args = new String[fExtractors.size()];
        int i = 0;
        for (Extractor extractor : fExtractors)
        {
            args[i++] = extractor.extract(m);
        }
        return MessageFormat.format(fFormatString, args);
    }
}
