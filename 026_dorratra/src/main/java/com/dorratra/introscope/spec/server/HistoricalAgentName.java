package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.metric.AgentName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * For a given process, keeps track of the time it was first seen and
 * the most recent time it was seen, in order to decide later if it
 * needs to be included or not in a set of active processes for some
 * time range.
 *
 */
public class HistoricalAgentName implements Externalizable
{
    private static final long serialVersionUID = -6100500655457288289L;
    /**
     * Zero-length, so one shared instance can be handed out freely.
     */
    public static final HistoricalAgentName [] kEmptyESEHistoricalProcessArray = new HistoricalAgentName[0];
    private AgentName fAgent;
    private long fEarliestTimeStamp;
    private long fLatestTimeStamp;

    /**
     * Placed for the constructor be present for the
     * externalizable interface.
     */
    public HistoricalAgentName()
    {
        // functionally blank
    }

    /**
     * Creates a new HistoricalAgentName object
     * @param agent the agent represented by this entry.
     * @param earliestTimeStamp the oldest time stamp
     * the agent was seen.
     * @param latestTimeStamp the most recent time stamp
     * the agent was seen.
     */
    public HistoricalAgentName(AgentName agent,
                               long earliestTimeStamp, long latestTimeStamp)
    {
        // There is no check that earliestTimeStamp is not after latestTimeStamp;
        // isActiveInTimeRange uses the pair as given.
        fAgent = agent;
        fEarliestTimeStamp = earliestTimeStamp;
        fLatestTimeStamp = latestTimeStamp;
    }

    /**
     * Sets the agent name
     * @param process name of the agent
     */
    public void setAgentName(AgentName process)
    {
        fAgent = process;
    }

    /**
     * Gets the agent name
     * @return agent name
     */
    public AgentName getAgentName()
    {
        return fAgent;
    }

    /**
     * Gets the earliest timestamp of the agent in review.
     * @return time stamp of the process
     * when first seen
     */
    public long getEarliestTimeStamp()
    {
        return fEarliestTimeStamp;
    }

    /**
     * Gets the most recent timestamp of the agent in
     * review.
     * @return time stamp of the process
     * when most recently seen
     */
    public long getLatestTimeStamp()
    {
        return fLatestTimeStamp;
    }

    /**
     * Sets the latest timestamp of the agent in
     * review.
     * @param latestTimeStamp latest time stamp of the process
     */
    public void setLatestTimeStamp(long latestTimeStamp)
    {
        // Only the latest stamp has a setter; the earliest changes only through readExternal.
        fLatestTimeStamp = latestTimeStamp;
    }

    /**
     * Tells whether the agent was seen within the given time
     * range.
     * @param startTime initial time to check for the process
     * @param endTime last time to check for the process
     * @return true when range/interval is overlapped by this agent,
     * false otherwise.
     */
    public boolean isActiveInTimeRange(long startTime, long endTime)
    {
        // if the agent last seen time interval intersect with the user
        // specified time interval
        if ((fEarliestTimeStamp < endTime) &&
            (fLatestTimeStamp >= startTime))
        {
            // The start is inclusive and the end exclusive. Example: an agent seen from 100 to 200
            // matches the range 200..300 because 200 >= 200, but not 50..100 because 100 < 100
            // fails.
            return true;
        }
        return false;
    }

    /**
     * Functional override of the "toString()" method
     * @return "String" name of the agent
     */
    @Override
    public String toString()
    {
        // Throws NullPointerException when no agent is set, as after the no-arg constructor.
        return getAgentName().toString();
    }

    /* (non-Javadoc)
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // The field order here must match readExternal: agent, earliest, latest.
        out.writeObject(fAgent);
        out.writeLong(fEarliestTimeStamp);
        out.writeLong(fLatestTimeStamp);
    }

    /* (non-Javadoc)
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException,
                                                    ClassNotFoundException
    {
        fAgent = (AgentName) in.readObject();
        fEarliestTimeStamp = in.readLong();
        fLatestTimeStamp = in.readLong();
    }
}
