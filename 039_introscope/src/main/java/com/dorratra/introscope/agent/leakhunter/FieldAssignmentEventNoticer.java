package com.dorratra.introscope.agent.leakhunter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.wilyassert.Assertion;

/**
 * This event noticer will be called when an object is assigned to a field.
 */
public final class FieldAssignmentEventNoticer extends ALeakHunterEventNoticer
{
	public FieldAssignmentEventNoticer(IAgent agent)
	{
		super(agent);
	}

  /**
   * IEventNoticer_noticeEvent()
   */
	public void IEventNoticer_noticeEvent(String probeClassName, String probeMethodName, String probeMethodDescriptor, 
	  String eventType, Object eventSpecificReference, String eventSpecificData, String eventSpecificData2)
	{
		// Only field-assignment events are handled; all other event types are ignored.
		if (eventType == "Instance_Field_Assignment" || eventType == "Static_Field_Assignment")
		{
			// All three values are required: the assigned object, the field name and the field's
			// class.
			if (eventSpecificReference != null && eventSpecificData != null && eventSpecificData2 != null)
			{
				// This may create a tracked reference, so an assignment can start tracking. It
				// returns null when LeakHunter is disabled or the type is filtered out.
				final ITrackedLeakReference reference = findLeakReference(eventSpecificReference);
				
				// Only record the assignment if the object is tracked.
				if (reference != null)
				{
					// eventSpecificData2 carries the field's class and eventSpecificData the field
					// name, matching the parameter order of the call.
					reference.ITrackedLeakReference_noticeFieldAssignment(eventSpecificData2, eventSpecificData);
				}
			}
		}
	}
}
