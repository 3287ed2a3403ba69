package com.dorratra.util.event;

/**
 * Base of the events that event pumps carry to listeners. An event names its kind by a class ID (the
 * family of events, which tells a listener what to cast it to) and an event ID (the change within that
 * family), and carries a serial number that its family hands out. The pump stamps each event with the
 * marker of its posting.
 */
public abstract class AListenerEvent
{
	private int fSerialNumber;

	private int fClassID;

	private int fEventID;

	private EventMarker fEventMarker;

	protected AListenerEvent(int serialNumber, int classID, int eventID)
	{
		fSerialNumber = serialNumber;
		fClassID = classID;
		fEventID = eventID;
	}

	/**
	 * For events whose IDs are read in later (deserialization).
	 */
	protected AListenerEvent(int serialNumber)
	{
		fSerialNumber = serialNumber;
	}

	public int getSerialNumber()
	{
		return fSerialNumber;
	}

	public int getClassID()
	{
		return fClassID;
	}

	public int getEventID()
	{
		return fEventID;
	}

	protected void setIDs(int classID, int eventID)
	{
		fClassID = classID;
		fEventID = eventID;
	}

	/**
	 * @return the marker of this event's posting, or null while it has not been posted
	 */
	public EventMarker getEventMarker()
	{
		return fEventMarker;
	}

	void setEventMarker(EventMarker eventMarker)
	{
		fEventMarker = eventMarker;
	}

	public String toString()
	{
		return getClass().getName() + "[serial " + fSerialNumber + ", class " + fClassID + ", event " + fEventID + "]";
	}
}
