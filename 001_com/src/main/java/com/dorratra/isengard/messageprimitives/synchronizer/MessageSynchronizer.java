package com.dorratra.isengard.messageprimitives.synchronizer;

import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.sink.IMessageSink;
import com.dorratra.isengard.messageprimitives.sink.IRawMessageSink;
import com.dorratra.isengard.messageprimitives.sink.ISinkNotification;
import com.dorratra.isengard.messageprimitives.sink.MessageSink;
import com.dorratra.isengard.messageprimitives.stream.MessageStreamPublisher;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOffice;

import java.lang.reflect.Method;

/**
 * A message synchronizer is a class that will take the messages sent to it via
 * a sink, and will send them out over a MessageStream.  Messages arriving at the
 * sink are only forwarded while the stream is publishing.
 * 
 */
public class MessageSynchronizer<T> extends MessageStreamPublisher<T> {
	/** The local instance of the underlying sink in the synchronizer */
	private LocalSink<T> fLocalSink;
	/** Shows if we are currently publishing */
	private boolean fIsPublishing = false;
	
	/**
	 * Instantiates a new message synchronizer posting on <code>po</code>. The
	 * actual interface passed in is set to <code>interfaceClass</code>, with
	 * all messages being relayed to the publisher.
	 * 
	 * @param po
	 *            The address the MessageSynchronizer stream will use to post
	 *            things out of
	 * @param interfaceClass
	 *            The interface handed to the subscribe of this service.
	 * 
	 * @throws InvalidIsengardInterface
	 */
	public MessageSynchronizer(PostOffice po, Class<T> interfaceClass) throws InvalidIsengardInterface {
		// The stream is built first; the sink is built after it, and every method here reads
		// fLocalSink, so it must be set before any of them is called.
		super(po, interfaceClass);
		// LocalSink reads this object's fIsPublishing and calls its sendData, so it is created
		// only once this object exists.
		fLocalSink = new LocalSink<T>(po, interfaceClass);
	}
	
	/**
	 * Closes the local endpoint of the underlying sink, and then calls super
	 * close to clean up the internal structures for the stream.
	 * 
	 * 
	 */
	public void close() {
		// The sink is closed before the stream so that incoming messages stop before the stream's
		// internal structures are cleaned up.
		fLocalSink.close();
		super.close();
	}
	
	/**
	 * Returns the address that the local sink is listening on. Messages sent to
	 * that sink will be published to subscribers.
	 * 
	 * @return The address to send messages to that will be synchronized in this
	 *         stream.
	 */
	public Address getSinkAddress() {
		// This is the same address replyToSubscription hands to each subscriber.
		return fLocalSink.getAddress();
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected final void startPublishing() {
		// We are publishing now...
		fIsPublishing = true;
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected final void stopPublishing() {
		// We are no longer publishing...
		fIsPublishing = false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected final Object replyToSubscription() {
		// Send the address of the local sink to the subscriber
		return fLocalSink.getAddress();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void SubscriptionsFinished() {
		// Nothing is done, synchronizers are perpetual.
	}
	
	/**
	 * Non-static inner class: each instance belongs to one synchronizer and forwards into that
	 * synchronizer's stream. Its T shadows the outer type parameter.
	 */
	private class LocalSink<T> implements IRawMessageSink, ISinkNotification {
		/** The actual sink that is vending out the addresses listening */
		private MessageSink<T> fSink;
		
		/**
		 * Instantiates the local sink and starts the internal message sink
		 * waiting
		 * 
		 * @throws InvalidIsengardInterface
		 */
		public LocalSink(PostOffice po, Class<T> interfaceClass) throws InvalidIsengardInterface {
			// This object is passed as the sink notification, so sinkPublisherStarted returns this
			// same handler for every sender and all senders feed one stream.
			fSink = new MessageSink<T>(po, interfaceClass, this);
		}
		
		/**
		 * Closes the underlying sink.
		 * 
		 * 
		 */
		public void close() {
			fSink.close();
		}
		
		/**
		 * Returns the address that the underlying sink is using to listen to.
		 * 
		 * @return The address of the sink
		 */
		public Address getAddress() {
			return fSink.getAddress();
		}
		
		/**
		 * {@inheritDoc}
		 */
		public Object rawMethodHandler(Method method, int interfaceVersion, Object params[]) {
			// Send out the data to the subscribers if we have any listening
			if (fIsPublishing) {
				// Messages that arrive while not publishing are dropped, not queued. The null
				// return means a sender never gets a result.
				sendData(method, params);
			}
			
			// Always return null
			return null;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public IMessageSink sinkPublisherStarted(Address sinkPublisher) {
			// Just return this raw handler as the method handler
			return this;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public void sinkPublisherStopped(Address sinkPublisher) {
			// We don't care, if our endpoint has closed, we're dead anyhow.
		}
	}
}
