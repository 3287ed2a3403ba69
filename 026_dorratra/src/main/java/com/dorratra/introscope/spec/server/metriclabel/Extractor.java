/*
 * Base of the label extractors: each subclass turns a Metric into one string, and equality by
 * exact class plus fName lets SimpleExpressionExtractor reuse one instance for a repeated
 * variable.
 */
package com.dorratra.introscope.spec.server.metriclabel;

import com.dorratra.introscope.spec.metric.Metric;

public abstract class Extractor
{
    protected final String      fName;

    public Extractor(String name)
    {
        fName = name;
    }

    public abstract String extract(Metric metric);

    @Override
    public boolean equals(Object other)
    {
        if (other.getClass().equals(this.getClass()) && fName.equals(((Extractor)other).fName))
        {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return fName.hashCode();
    }
}
