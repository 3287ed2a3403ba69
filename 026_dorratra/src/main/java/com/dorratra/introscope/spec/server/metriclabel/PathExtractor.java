/*
 * Resolves $path and its indexed forms to segments of a metric's agent-relative path. The
 * constructor parses and validates the bracket text once and stores indices that count from 1 or
 * are negative. extract converts those indices into 0-based positions using the segment count of
 * each metric, clamps them, and joins the chosen segments with '|'. With no index, the whole path
 * is returned. equals and hashCode cover both indices as well as the name.
 */
package com.dorratra.introscope.spec.server.metriclabel;

import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.InvalidRegexException;
import com.dorratra.introscope.spec.metric.Metric;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PathExtractor extends Extractor
{
    /**
     * Null when no bracket was given; otherwise it is never zero.
     */
    private Integer startIndex;
    /**
     * Null for a single index such as [2], which extract treats as a range where start equals end.
     */
    private Integer endIndex;
    private boolean isParameterizedPath = true;

    /**
     * Accepts M or M:N, each an optional minus sign followed by digits, for example "2", "-1" or
     * "2:-1". matches() requires the whole argument to fit.
     */
    private static final Pattern argParserPattern = Pattern.compile("(\\-?[0-9]+)(?:\\:(\\-?[0-9]+))?");

    public PathExtractor(String index) throws InvalidRegexException
    {
        super("path");
        if (index != null)
        {
            evaluteIndices(index);
        }
    }

    private void evaluteIndices(String indexArg) throws InvalidRegexException
    {
        Matcher matcher = argParserPattern.matcher(indexArg);
        // Rebuilt as "$path[...]" so that error messages show the variable as the user wrote it.
        String pathArg = new StringBuilder("$path[").append(indexArg).append("]").toString();
        if (!matcher.matches())
        {
            throw new InvalidReplacementPattern(pathArg, "illegal index argument, format is [M:N] or [M]");
        }

        // If the digits do not fit in an int, parseInt throws NumberFormatException here rather
        // than InvalidReplacementPattern.
        startIndex = Integer.parseInt(matcher.group(1));
        if (matcher.group(2) != null)
        {
            endIndex = Integer.parseInt(matcher.group(2));
        }
        // Indices with mixed signs pass, because their order depends on the segment count, which
        // is known only in extract. "3:1" fails (product 3 > 0 and 3 > 1), while "-1:2" passes
        // (product -2).
        if ((startIndex != 0) && ((endIndex == null) || (endIndex != 0)))
        {
            if ((endIndex != null) && (startIndex > endIndex) && ((startIndex * endIndex) > 0))
            {
                throw new InvalidReplacementPattern(pathArg, "start index must be less than end index");
            }
        }
        else
        {
            throw new InvalidReplacementPattern(pathArg, "index cannot be zero");
        }
    }

    @Override
    public String extract(Metric m)
    {
        AgentMetricPrefix path = m.getAgentMetric().getAgentMetricPrefix();
        
        if (startIndex == null)
        {
            // A bare $path returns getPathURL as it stands.
            return path.getPathURL();
        }
        int segmentCount = path.getSegmentCount();
        // segment index is one based and index starts at one. Index
        // zero isn't valid.
        int start = (startIndex < 0) ? segmentCount + startIndex : startIndex - 1;
        int end = start;
        if (endIndex != null)
        {
            end = (endIndex < 0) ? segmentCount + endIndex : endIndex - 1;
        }
        // normalize...
        if (start > end)
        {
            // in case of invalid index extend up to the last segment.
            end = segmentCount - 1;
        }
        // With 5 segments, [4:-3] gives start 3 and end 2, so end was widened to 4 above and
        // segments 3 to 4 are returned. With [7], start is 6 and end is clamped to 4, so the loop
        // adds nothing and "" is returned.
        end = Math.min(end, segmentCount - 1);
        // Clamp so a start before the first segment begins at the first segment.
        start = Math.max(start, 0);
        // build the extracted path
        StringBuffer extractedPath = new StringBuffer(32);
        // Segments are separated by '|' with none after the last one. For example, [2:-2] on 5
        // segments joins segments 1, 2 and 3.
        for (int i = start; i <= end; i++)
        {
            extractedPath.append(path.getSegment(i));
            if (i < end)
            {
                extractedPath.append('|');
            }
        }
        return extractedPath.toString();
    }

    @Override
    public int hashCode()
    {
        // Shifting the end hash keeps [1:2] and [2:1] apart, and a null index hashes to 0.
        return super.hashCode() ^ Objects.hashCode(startIndex) ^ (Objects.hashCode(endIndex) << 8);
    }

    @Override
    public boolean equals(Object other)
    {
        if (!super.equals(other))
        {
            return false;
        }
        PathExtractor p = (PathExtractor)other;
        if (startIndex == p.startIndex && endIndex == p.endIndex)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
