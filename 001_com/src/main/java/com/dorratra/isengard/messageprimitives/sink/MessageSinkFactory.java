/*
 * Looks up the sink registered at the default /sink/<interface> path, starts publishing to it and
 * returns the proxy that forwards each call as a message.
 */
package com.dorratra.isengard.messageprimitives.sink;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.util.tree.EntryNotFoundException;

public class MessageSinkFactory {

	public static <T> T getSink(PostOffice po, Class<T> clazz) throws EntryNotFoundException, ConnectionException
	{
		RegisteredMessageSinkClient<T> sink = new RegisteredMessageSinkClient<T>(po,clazz);
		sink.startPublishing();
		return sink.getPublisher();
	}
}
