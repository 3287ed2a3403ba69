package com.dorratra.isengard.ongoingquery;

import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.messageprimitives.pipe.AAsyncMessagePipeEndpoint;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.ICloseable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Implements the basis of the query notification class, which is the main means that users
 * of queries will receive notifications on.  It implements the IQueryMatch interface that will
 * receive the calls from the query service manager.  In order to add additional functions to
 * this class, either subclass this implementation, or wrap it with a proxy object.
 * 
 * This class also is externalizable, so it can be transferred across the network as well.
 *
 */
public abstract class AQueryNotification implements IQueryMatch, Externalizable, ICloseable {
	/**
	 * Null after the no-argument constructor until readExternal runs. getPostOffice,
	 * writeExternal, getCallback users and close all rely on it being set.
	 */
	private Callback<IQueryMatch> fCallback;
	
	/**
	 * Instantiates an empty query notification.  Should only be used for externalizing,
	 * do not use directly
	 */
	public AQueryNotification() {
		
	}

	/**
	 * Instantiates a query notification on the post office given.  Subclasses can use the
	 * given post office and begin accepting IQueryMatch events immediately.
	 * 
	 * @param po The post office that we will be communicating on.
	 */
	public AQueryNotification(PostOffice po) {
		// The callback wraps this object, so IQueryMatch calls delivered to it reach the
		// subclass's implementations.
		fCallback = new Callback<IQueryMatch>(po, IQueryMatch.class, this);
	}
	
	/**
	 * Creates an async message pipe endpoint for IQueryMatch backed by this instance.
	 * 
	 * @param po The post office we are instantiating on
	 * 
	 * @return A new async message pipe endpoint
	 * @throws InvalidIsengardInterface
	 */
	protected AAsyncMessagePipeEndpoint<IQueryMatch> createAsyncMessagePipeEndpoint(PostOffice po) throws InvalidIsengardInterface {
		// A new endpoint is made on each call. It routes to this instance independently of
		// fCallback.
		return new AAsyncMessagePipeEndpoint<IQueryMatch>(po, IQueryMatch.class, this);
	}
	
	/**
	 * Returns the post office that the callback of this class is using.  This is useful to clients
	 * that would like to pass query notifications back to the query manager.
	 * 
	 * @return The post office in use
	 */
	public PostOffice getPostOffice() {
		return fCallback.getPostOffice();
	}

	/**
	 * Externalizable method, reads in the callback
	 * 
	 * {@inheritDoc}
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Just read in the callback
		fCallback = new Callback<IQueryMatch>();
		// Only the callback is read and written. Subclass fields do not cross the wire unless a
		// subclass extends both methods.
		fCallback.readExternal(in);
	}
	
	/**
	 * Externalizable method, writes out the callback
	 * 
	 * {@inheritDoc} 
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// Just write the external for the callback
		fCallback.writeExternal(out);
	}
	
	/**
	 * Called to tell the ICloseable that it will close soon. 
	 * Used to facilitate orderly shutdown.
	 *
	 */
	public void closing() {
	}
	
	/**
	 * Shuts down the query notifier and disables message passing
	 * 
	 * {@inheritDoc}
	 */
	public void close() {
		// Closing the callback is what stops message passing. closing() does nothing in this
		// class.
		fCallback.close();
	}
	
	/**
	 * gets the reference to the callback
	 * 
	 * @return callback
	 */
	public Callback<IQueryMatch> getCallback() {
		return fCallback;
	}
}
