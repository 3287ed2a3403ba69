/*
 * Event marking the start or end of one timeslice, identified by a long index; the constructor
 * asserts that the event ID is one of the two constants, and the index follows the base data on
 * the wire.
 */
package com.dorratra.introscope.spec.server.event;

import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ESETimesliceProcessingEvent extends ESEEvent
{
	private static final long serialVersionUID = -4191535469239218544L;

	public static final int kTimesliceBeginningEvent = 7030;
	public static final int kTimesliceEndingEvent = 7031;

	private long fTimesliceIndex;

	public ESETimesliceProcessingEvent(int eventID, long timesliceIndex)
	{
		super(1021, eventID);

		// Rejects any other event ID, so the copy constructor, which goes through this
		// constructor, checks the source's ID again.
		Assertion.wilyAssert(eventID == kTimesliceBeginningEvent || eventID == kTimesliceEndingEvent);

		fTimesliceIndex = timesliceIndex;
	}
	
	protected ESETimesliceProcessingEvent(ESETimesliceProcessingEvent eventToCopy)
	{
		this(eventToCopy.getEventID(), eventToCopy.getTimesliceIndex());
	}
	
	
    public ESETimesliceProcessingEvent() {
    }

    
	public long getTimesliceIndex()
	{
		return fTimesliceIndex;
	}

	@Override
	public String toString()
	{
		// Any event ID other than the beginning constant prints as Ending.
		return "ESETimesliceProcessingEvent:" + 
				(kTimesliceBeginningEvent == getEventID() ? "Beginning" : "Ending");
	}

	@Override
	public void writeExternal(ObjectOutput aOutput) throws IOException
	{
		super.writeExternal(aOutput);
		aOutput.writeLong(fTimesliceIndex);
	}

	@Override
	public void readExternal(ObjectInput aInput) throws IOException, ClassNotFoundException
	{
		super.readExternal(aInput);
		fTimesliceIndex = aInput.readLong();
	}



}
