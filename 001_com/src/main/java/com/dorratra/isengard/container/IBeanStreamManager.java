package com.dorratra.isengard.container;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.stream.StreamSpecifier;
import com.dorratra.isengard.ongoingquery.QuerySyntaxException;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.EntryNotFoundException;

import java.util.Map;

/**
 * The streams a bean publishes and the streams it subscribes to.
 */
public interface IBeanStreamManager {
	/**
	 * @return the number of subscribers to the bean's streams
	 */
	public int getSubscriptionCount();

	/**
	 * Subscribes the bean to the stream of that name, or, when dynamic, to every stream whose name
	 * matches it.
	 */
	public void addSubscription(String stream, boolean dynamic) throws QuerySyntaxException, EntryNotFoundException, ConnectionException;

	/**
	 * Subscribes the bean to the given stream.
	 */
	public void addSubscription(StreamSpecifier stream) throws ConnectionException;

	public void removeSubscription(String stream);

	public void removeSubscription(StreamSpecifier stream);

	/**
	 * Creates and registers a stream that publishes the given interface.
	 */
	public void createStream(String stream, Class clazz) throws EntryAlreadyExistsException, InvalidIsengardInterface, ConnectionException;

	/**
	 * Creates and registers a stream that publishes the given interface, with registry properties.
	 */
	public void createStream(String stream, Class clazz, Map properties) throws EntryAlreadyExistsException, InvalidIsengardInterface, ConnectionException;

	public void removeStream(String stream);

	/**
	 * @return the publisher of the bean's default stream
	 */
	public Object getPublisher();

	/**
	 * @return the publisher of the stream of that name
	 */
	public Object getPublisher(String name);
}
