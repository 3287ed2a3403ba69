package com.dorratra.introscope.agent.event;

/**
 * An event noticer plugin (extension plugin type "eventnoticer"): the probes hand it the events
 * their directives name, through the agent's event administrator.
 */
public interface IEventNoticer
{
	/**
	 * @param probeClassName the class of the probed method
	 * @param probeMethodName the probed method
	 * @param probeMethodDescriptor the descriptor of the probed method
	 * @param eventType the type of the event
	 * @param eventContext the object the event is about
	 * @param eventMetadata data of the event that the directive gives
	 * @param eventText further text of the event
	 */
	public void IEventNoticer_noticeEvent(String probeClassName, String probeMethodName, String probeMethodDescriptor, String eventType,
			Object eventContext, String eventMetadata, String eventText);
}
