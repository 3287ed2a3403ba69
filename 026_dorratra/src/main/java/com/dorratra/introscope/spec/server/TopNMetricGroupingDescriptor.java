/*
 * Groups a metric grouping ID, a TopNFilter and a Frequency into one value object. Equality and
 * hashing cover all three fields. It is externalized as ID, filter, frequency, in that order, and
 * read back in the same order. The no-arg constructor leaves every field null until readExternal
 * fills them.
 */
package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.server.id.ESEMetricGroupingID;
import com.dorratra.util.HashCodeUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class TopNMetricGroupingDescriptor implements Externalizable
{
    private static final long serialVersionUID = 445658290009114713L;
    private ESEMetricGroupingID fID;
    private TopNFilter fTopNFilter;
    private Frequency fFrequency;

    /**
     * Externalizable requires a public no-arg constructor; the fields stay null until readExternal
     * runs.
     */
    public TopNMetricGroupingDescriptor()
    {
    }

    public TopNMetricGroupingDescriptor(ESEMetricGroupingID id,
        TopNFilter filter, Frequency frequency)
    {
        this.fID = id;
        this.fTopNFilter = filter;
        this.fFrequency = frequency;
    }

    public boolean equals(Object obj)
    {
        // Dereferences every field, so comparing a descriptor whose fields are still null throws
        // NullPointerException.
        if (obj instanceof TopNMetricGroupingDescriptor)
        {
            TopNMetricGroupingDescriptor other = (TopNMetricGroupingDescriptor) obj;
            return (this.fID.equals(other.fID))
                && (this.fTopNFilter.equals(other.fTopNFilter))
                && (this.fFrequency.equals(other.fFrequency));
        }

        return false;
    }

    public int hashCode()
    {
        int result = 17;
        // Folds each field hash in the same order as equals checks the fields, through the shared
        // HashCodeUtils helper.
        result = HashCodeUtils.accumulateHashCode(result, this.fID
            .hashCode());
        result = HashCodeUtils.accumulateHashCode(result,
            this.fTopNFilter.hashCode());
        result = HashCodeUtils.accumulateHashCode(result,
            this.fFrequency.hashCode());
        return result;
    }

    public Frequency getFrequency()
    {
        return this.fFrequency;
    }

    public ESEMetricGroupingID getID()
    {
        return this.fID;
    }

    public TopNFilter getTopNFilter()
    {
        return this.fTopNFilter;
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        buffer.append(this.fID.toString());
        buffer.append(", ");
        buffer.append(this.fFrequency.toString());
        buffer.append(", ");
        buffer.append(this.fTopNFilter.toString());
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * The write order must match readExternal exactly, since the fields are read back by position.
     */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeObject(this.fID);
        out.writeObject(this.fTopNFilter);
        out.writeObject(this.fFrequency);
    }

    public void readExternal(ObjectInput in) throws IOException,
        ClassNotFoundException
    {
        this.fID = ((ESEMetricGroupingID) in.readObject());
        this.fTopNFilter = ((TopNFilter) in.readObject());
        this.fFrequency = ((Frequency) in.readObject());
    }
}
