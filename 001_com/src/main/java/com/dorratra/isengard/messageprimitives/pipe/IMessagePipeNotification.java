package com.dorratra.isengard.messageprimitives.pipe;

/**
 * Implemented by pipe handlers that want to hear when their pipe closes.
 */
public interface IMessagePipeNotification {
	public void pipeClosed();
}
