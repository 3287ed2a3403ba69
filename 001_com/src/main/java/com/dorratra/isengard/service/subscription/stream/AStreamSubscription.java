package com.dorratra.isengard.service.subscription.stream;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.service.MessageService;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.isengard.messageprimitives.stream.StreamSpecifier;
import com.dorratra.isengard.ongoingquery.QuerySyntaxException;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.util.exception.UnexpectedExceptionError;

/**
 * This abstract class pre-implements a stream subscription.
 */
public abstract class AStreamSubscription extends MessageService<IStreamSubscription>
	implements IStreamSubscription
{

	/**
	 * The pattern we are registering with the stream subscription service
	 */
	private final String fPattern;

	/**
	 * Constructor. Sub classes must create a constructor that accepts a PostOffice and
	 * passes it to this constructor.
	 *
	 * @param po
	 *            the post office where the stream subscription service resides
	 * @param matchingPattern
	 *            the pattern to match streams for
	 */
	public AStreamSubscription(PostOffice po, String matchingPattern)
	{
		super(po);

		try
		{
			this.initialize(IStreamSubscription.class, this);
		}
		catch (InvalidIsengardInterface e)
		{
			throw new UnexpectedExceptionError(e);
		}

		if (matchingPattern.charAt(0) == '/')
		{
			fPattern = "/stream" + matchingPattern;
		}
		else
		{
			fPattern = "/stream/" + matchingPattern;
		}

	}

	/**
	 * This method removes the actual stream subscription from the stream subscription service.
	 */
	public void removeSubscription()
	{
		IStreamSubscriptionService client;
		try
		{
			client = MessageServiceFactory
				.getService(getPostOffice(), IStreamSubscriptionService.class);
			client.unsubscribeToStream(getAddress());
		}
		catch (ConnectionException e1)
		{

		}
		catch (ServiceException e1)
		{

		}

	}

	/**
	 * Called from StreamAvailable when a matching stream becomes available
	 *
	 * @param sh
	 *            specifier of stream found
	 * @param properties
	 *            of stream
	 */
	protected abstract void newStreamAvailable(StreamSpecifier sh, RegistryEntry properties);

	/**
	 * Called from StreamUnavailable when a matching stream goes away
	 *
	 * @param sh
	 *            specifier of stream that has gone away
	 * @param properties
	 *            of stream that has gone away
	 */
	protected abstract void streamWentAway(StreamSpecifier sh, RegistryEntry properties);

	/**
	 * This method gets called whenever the stream you've registered for is available
	 *
	 * @param name
	 *            of stream
	 * @param properties
	 *            of stream
	 *
	 */
	public final void StreamAvailable(String name, RegistryEntry properties)
	{
		newStreamAvailable(new StreamSpecifier(name, properties.getAddress()), properties);
	}

	/**
	 * This method gets called whenever the stream you've registered for goes away
	 *
	 * @param name
	 *            of stream
	 * @param properties
	 *            of stream
	 */
	public final void StreamUnavailable(String name, RegistryEntry properties)
	{
		streamWentAway(new StreamSpecifier(name, properties.getAddress()), properties);
	}

	/**
	 * This method should be called by any subclass after they have completely instantiated
	 * themselves. If this constructor was called from a local subscription you may leave this
	 * method public. If it was called over isengard you must create a public version of this
	 * method. Or if you wish to not make your registration public create the new version of this
	 * method protected.
	 *
	 * @throws QuerySyntaxException
	 * @throws ConnectionException
	 */
	protected void activateSubscription() throws QuerySyntaxException, ConnectionException
	{

		// register with the stream subscription service
		IStreamSubscriptionService client;
		try
		{
			client = MessageServiceFactory.getService(getPostOffice(),
				IStreamSubscriptionService.class);
		}
		catch (ServiceException e)
		{
			throw new UnexpectedExceptionError(e);
		}
		client.subscribeToStream(fPattern, getAddress());
	}

	/**
	 * This method gets the interface of the stream subscription at the given address
	 *
	 * @param po
	 *            the post office
	 * @param address
	 *            the address of the subscription
	 * @return the interface
	 */
	public static IStreamSubscription getInterface(PostOffice po, Address address)
	{
		return MessageServiceFactory.getService(po, IStreamSubscription.class, address);
	}

}
