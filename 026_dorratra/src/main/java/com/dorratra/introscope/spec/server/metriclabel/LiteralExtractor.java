/*
 * Returns its constructor text unchanged for every metric. LegacyRegexExtractor uses it when the
 * pattern is empty.
 */
package com.dorratra.introscope.spec.server.metriclabel;

import com.dorratra.introscope.spec.metric.Metric;

public class LiteralExtractor extends Extractor
{
    public LiteralExtractor(String replacement)
    {
        super(replacement);
    }

    @Override
    public String extract(Metric m)
    {
        return fName;
    }
}
