/*
 * Receives published data from remote publishers. The sink is itself a message service exposing
 * IMessageSinkService, through which a publisher calls startPublishing with its own address. The
 * control channel returns a handler for that publisher, which is stored in a map keyed by
 * publisher address, and the publisher is given the address of a separate inner mailbox.
 * Method-call messages arriving at that mailbox are dispatched to the handler registered for their
 * source address. Post office removal notifications drop that office's publishers, and close tears
 * down both the service and the mailbox.
 */
package com.dorratra.isengard.messageprimitives.sink;

import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.messageprimitives.InterfaceValidationUtilities;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.MethodCallMessage;
import com.dorratra.isengard.messageprimitives.MethodCallUtilities;
import com.dorratra.isengard.messageprimitives.service.MessageService;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.IPostOfficeNotification;
import com.dorratra.isengard.postoffice.Mailbox;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postoffice.PostOfficeSpecifier;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.feedback.Module;
import com.dorratra.wilyassert.Assertion;

import java.util.HashMap;
import java.util.LinkedList;

public class MessageSink<T> extends MessageService<IMessageSinkService> implements IMessageSinkService, IPostOfficeNotification
{
	private static final Module sModule = new Module("MessageSink");
	private Class<T> fSinkInterface;
	/**
	 * Maps each publisher address to its handler; a message from an address missing here fails the
	 * assertion in handleIncomingData.
	 */
	private HashMap<Address,IMessageSink> fPublishers;
	private MessageHandler fMessageHandler;
	private ISinkNotification fControlChannel;
	
	public MessageSink(PostOffice po, Class<T> sinkInterface, ISinkNotification controlChannel) throws InvalidIsengardInterface
	{
		super(po);
		// The base service is set up with this object as the call handler for IMessageSinkService
		// before any sink-specific state exists.
		super.initialize(IMessageSinkService.class,this);
		initialize(sinkInterface,controlChannel);
	}
	
	public MessageSink(PostOffice po, Class<T> sinkInterface) throws InvalidIsengardInterface
	{
		super(po);
		super.initialize(IMessageSinkService.class,this);
		try{
			// Without an explicit control channel, the subclass itself must implement
			// ISinkNotification; otherwise the cast fails, an error is logged and
			// UnexpectedExceptionError is thrown.
			initialize(sinkInterface,(ISinkNotification)this);
		}
		catch(ClassCastException e){
			getFeedbackChannel().error(sModule,new StringBuilder("The class ").append(getClass()).append(" must implement the interface ISinkNotification").toString());
			throw new UnexpectedExceptionError(e);
		}
	}
	
	private void initialize(Class<T> sinkInterface, ISinkNotification controlChannel) throws InvalidIsengardInterface
	{
		InterfaceValidationUtilities.validateInterface(sinkInterface, IMessageSink.class);
		fSinkInterface = sinkInterface;
		fControlChannel = controlChannel;
		fPublishers = new HashMap<Address,IMessageSink>();
		fMessageHandler = new MessageHandler(getPostOffice());
		// Subscribes to post office notifications so that postOfficeRemoved can prune publishers;
		// close cancels the subscription.
		receivePostOfficeNotification(this);
	}
	
	private void handleIncomingData(MethodCallMessage message)
	{
		IMessageSink sink = fPublishers.get(message.getSourceAddress());
		Assertion.wilyAssert(sink != null);
		
		try {
			// Exceptions from the handler are logged rather than rethrown, so they do not
			// propagate out of the mailbox's receiveMessage.
			MethodCallUtilities.callInterface(sink, message);
		} catch (Throwable e) {
			getFeedbackChannel().error(sModule,"Caught exception while handling sink message.",e);
		}
	}
	
	/**
	 * Start publishing data.
	 * @param fromAddress Where the data will be published from.
	 * @return Where the data should be published to.
	 */
	public final Address startPublishing(Address fromAddress)
	{
		IMessageSink handler = fControlChannel.sinkPublisherStarted(fromAddress);
		// A second start from the same address replaces the earlier handler.
		fPublishers.put(fromAddress,handler);
		// Publishers send data to the inner mailbox, not to the service address this call arrived
		// through.
		return fMessageHandler.getAddress();
	}
	
	/**
	 * Stop publishing data.
	 * @param fromAddress Where the data is being published from.
	 */
	public final void stopPublishing(Address fromAddress)
	{
		fControlChannel.sinkPublisherStopped(fromAddress);
		fPublishers.remove(fromAddress);
	}
	
	/**
	 * Get the Class of the message sink.
	 * @return The sink's class.
	 */
	public Class<T> getSinkClass()
	{
		return fSinkInterface;
	}
	
	/**
	 * Close down the message sink.
	 */
	public void close()
	{
		cancelPostOfficeNotification(this);
		// fMessageHandler is set to null after closing, so a second close skips the base and
		// mailbox teardown.
		if(fMessageHandler != null)
		{
			super.close();
			fMessageHandler.close();
			fMessageHandler = null;
		}
	}
	
	public final void postOfficeAdded(PostOfficeSpecifier postOffice)
	{
		//Do Nothing
	}

	public final void postOfficeRemoved(PostOfficeSpecifier postOffice)
	{
		// Matching addresses are collected first because stopPublishing removes entries from
		// fPublishers, which would disturb iteration over its key set.
		LinkedList<Address> deleteList = new LinkedList<Address>();
		
		for(Address publisher : fPublishers.keySet()){
			if(publisher.getPostOffice().equals(postOffice)){
				deleteList.add(publisher);
			}
		}
		
		while(!deleteList.isEmpty()){
			Address publisher = deleteList.removeFirst();
			stopPublishing(publisher);
		}
	}
	
	public static IMessageSinkService getInterface(PostOffice po, Address sinkAddress)
	{ 
		return MessageServiceFactory.getService(po,IMessageSinkService.class,sinkAddress);
	}
	
	/**
	 * Inner mailbox whose address is handed to publishers; it dispatches only MethodCallMessage
	 * and logs anything else as an error.
	 */
	private class MessageHandler extends Mailbox
	{
		public MessageHandler(PostOffice po)
		{
			super(po);
		}
		
		public final void receiveMessage(AMessage message)
		{
			if(message instanceof MethodCallMessage)
				handleIncomingData((MethodCallMessage)message);
			else {
				getFeedbackChannel().error(sModule,new StringBuilder("Processing unexpected message: ").append(message).toString());			
			}
		}
	}
}
