/*
 * Publisher side of a sink. startPublishing asks the sink service at fSinkAddress for a publishing
 * address, then builds a dynamic proxy of the sink interface that turns each call into a
 * MethodCallMessage sent to that address. getPublisher returns null until startPublishing has run.
 * close tells the sink to stop publishing and then closes the mailbox.
 */
package com.dorratra.isengard.messageprimitives.sink;

import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InterfaceUtilities;
import com.dorratra.isengard.messageprimitives.MethodCallMessage;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.Mailbox;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class MessageSinkClient<T> extends Mailbox implements InvocationHandler
{
	private static final Module sModule = new Module("MessageSinkClient");
	private Class<T> fSinkInterface;
	/**
	 * Interface version stamped on each outgoing message; it is read once in startPublishing.
	 */
	private int fInterfaceVersion;
	private Address fSinkAddress;
	private Address fSinkPublishingAddress;
	private T fProxy;
	
	public MessageSinkClient(PostOffice po, Class<T> sinkInterface, Address sinkAddress)
	{
		super(po);
		fSinkInterface = sinkInterface;
		fSinkAddress = sinkAddress;
	}

	protected void setServiceAddress(Address sinkAddress) {
		fSinkAddress = sinkAddress;
	}

	public void startPublishing() throws ConnectionException
	{
		IMessageSinkService sinkService = MessageSink.getInterface(getPostOffice(),fSinkAddress);
		// This mailbox's address serves as the publisher identity that the sink keys its handlers
		// by, so messages must come from this same mailbox.
		fSinkPublishingAddress = sinkService.startPublishing(getAddress());
		fInterfaceVersion = InterfaceUtilities.getInterfaceVersion(fSinkInterface);
		fProxy = fSinkInterface.cast(Proxy.newProxyInstance(fSinkInterface.getClassLoader(),new Class[]{fSinkInterface},this));
	}

	public T getPublisher()
	{
		return fProxy;
	}
	
	/**
	 * No replies are expected, so any incoming message is logged as an error.
	 */
	public void receiveMessage(AMessage message)
	{
		getFeedbackChannel().error(sModule,new StringBuilder("Should not have received message ").append(message).toString(),new Exception());
	}

	/**
	 * Calls are one-way: the message is sent and the proxy method returns null, with nothing
	 * coming back from the sink.
	 */
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		MethodCallMessage message = new MethodCallMessage(method,fInterfaceVersion,args);
		sendMessage(message,fSinkPublishingAddress);
		return null;
	}
	
	public void close()
	{
		IMessageSinkService sinkService = MessageSink.getInterface(getPostOffice(),fSinkAddress);
		
		try
		{
			// A failure to reach the sink is ignored, and the mailbox is closed in either case.
			sinkService.stopPublishing(getAddress());
		}
		catch(Exception e)
		{			
		}
		finally
		{
			super.close();	
		}
	}
}
