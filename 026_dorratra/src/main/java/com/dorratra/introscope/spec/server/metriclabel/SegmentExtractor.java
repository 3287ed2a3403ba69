/*
 * Picks a range of '|'-separated segments from the full metric URL, domain included, so index 0 is
 * the first segment. SimpleExpressionExtractor builds one-segment instances for $domain, $host,
 * $proc and $agentname, and the range 1 to 3 for $agent.
 */
package com.dorratra.introscope.spec.server.metriclabel;

import com.dorratra.introscope.spec.metric.Metric;

public class SegmentExtractor extends Extractor
{
    private final int fStartSegment;
    private final int fEndSegment;

    /**
     * @param segment is 0 for domain, 1 for host, etc up to 3 for agent name.
     */
    public SegmentExtractor(int segment)
    {
        this(segment, segment);
    }

    public SegmentExtractor(int startSegment, int endSegment)
    {
        super("segment");
        fStartSegment = startSegment;
        fEndSegment = endSegment;
    }

    @Override
    public String extract(Metric m)
    {
        String[] segments = m.getMetricUrl().split("\\|");
        StringBuffer buf = new StringBuffer(32);
        // The range is clamped to the last segment; if the start lies beyond it, the loop does not
        // run and "" is returned. Example: D|H|P|A|x with range 1 to 3 gives H|P|A.
        int end = Math.min(fEndSegment, segments.length-1);
        for (int i = fStartSegment; i <= end; i++)
        {
            buf.append(segments[i]);
            if (i < fEndSegment)
            {
                buf.append('|');
            }
        }
        return buf.toString();
    }
    
    @Override
    public int hashCode() {
    	// Only the start is hashed. Equal instances always share the same start, so the hash
    	// agrees with equals.
    	return super.hashCode() ^ fStartSegment;
    }
    
    @Override
    public boolean equals(Object other)
    {
        if (!super.equals(other))
        {
            return false;
        }
        if (fStartSegment == ((SegmentExtractor)other).fStartSegment
                && fEndSegment == ((SegmentExtractor)other).fEndSegment)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
}
