package com.dorratra.isengard.messageprimitives.callback;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.pipe.IMessagePipeData;

/**
 * Base interface of every callback interface. Calls on a callback travel one way, through a pipe,
 * from a {@link CallbackConnector} to the {@link Callback}'s handler.
 */
public interface ICallback extends IMessagePipeData {
	/**
	 * Called when the other side closes the callback; no more calls will arrive.
	 */
	public void closing() throws ConnectionException;
}
