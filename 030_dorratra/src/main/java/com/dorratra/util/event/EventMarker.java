package com.dorratra.util.event;

import java.io.Serializable;

/**
 * Marks the point in an event pump's stream at which an event was posted: markers of one pump are
 * ordered by the order in which their events were posted, and each one remembers the wall-clock time
 * of its posting. Journaled data keeps its states by marker, so a listener that handles an event reads
 * the state of the world as it was when that event was posted.
 */
public final class EventMarker implements Comparable<EventMarker>, Serializable
{
	private static final long serialVersionUID = 1L;

	private final long fSequenceNumber;

	private final long fEventTimestamp;

	/**
	 * @param sequenceNumber the position of the marked event in its pump's stream
	 * @param eventTimestamp the time the event was posted, in milliseconds since the epoch
	 */
	public EventMarker(long sequenceNumber, long eventTimestamp)
	{
		fSequenceNumber = sequenceNumber;
		fEventTimestamp = eventTimestamp;
	}

	public long getSequenceNumber()
	{
		return fSequenceNumber;
	}

	/**
	 * @return the time the marked event was posted, in milliseconds since the epoch
	 */
	public long getEventTimestamp()
	{
		return fEventTimestamp;
	}

	public int compareTo(EventMarker other)
	{
		return Long.compare(fSequenceNumber, other.fSequenceNumber);
	}

	public boolean equals(Object other)
	{
		return other instanceof EventMarker && ((EventMarker) other).fSequenceNumber == fSequenceNumber;
	}

	public int hashCode()
	{
		return Long.hashCode(fSequenceNumber);
	}

	public String toString()
	{
		return "EventMarker[" + fSequenceNumber + " @" + fEventTimestamp + "]";
	}
}
