package com.dorratra.introscope.spec.server.event;

/**
 * Implementations return the event to hand to a receiver of the given type.
 */
public interface IEventConverter
{
	/**
	 * Converts an event for the given receiver type.
	 * 
	 * @param receiverType the type of the receiver
	 * @param eventToConvert the event to convert
	 * @return the new event
	 */
	ESEEvent IEventConverter_convertEvent(int receiverType,ESEEvent eventToConvert);
}
