package com.dorratra.util.event;

import java.util.EventListener;

/**
 * One notification, applied to each listener it is broadcast to.
 */
public interface IListenerClosure
{
	public void execute(EventListener listener);
}
