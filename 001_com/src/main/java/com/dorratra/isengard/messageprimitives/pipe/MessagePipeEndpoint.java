package com.dorratra.isengard.messageprimitives.pipe;

import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.MethodCallMessage;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.wilyassert.Assertion;

import java.io.EOFException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * This is a version of {@link AAsyncMessagePipeEndpoint} that performs no callbacks,
 * it just buffers up the incoming methodCalls.
 * 
 * This allows it to be used as a primitive data pipe rather than as a message dispatcher.
 *
 * @param <T> -- this is the pipe interface for the endpoint.
 */
public class MessagePipeEndpoint<T> extends AAsyncMessagePipeEndpoint<T> implements IRawMessagePipeData {

	/**
	 * Method call messages that have been received but not yet read.
	 */
	private final List<MethodCallMessage> fIncomingData = Collections.synchronizedList(new LinkedList<MethodCallMessage>());

	/**
	 * Block until there is an incomming message or the callback handler
	 * "resource" is released (closing the stream).
	 * 
	 * Setup so the constructor leaves us with 0 messages
	 */
	private Semaphore fBlockingHelper;

	/**
	 * For de-serialization only; the endpoint is not initialized.
	 */
	public MessagePipeEndpoint() {
		super();
	}

	/**
	 * Creates a pipe endpoint with the corresponding pipe interface that
	 * buffers incoming method calls.
	 * 
	 * @param po -- the PostOffice to use
	 * 
	 * @param shapeClass -- The pipe interface.
	 * @throws InvalidIsengardInterface
	 */
	public MessagePipeEndpoint(PostOffice po, Class<T> shapeClass)
			throws InvalidIsengardInterface {
		// One permit is released per received message of any kind, so a reader blocks until
		// something arrives.
		super(po, shapeClass);
		fBlockingHelper = new Semaphore(0);
	}


	/**
	 * This sits and waits for something to do for ever until the message pipe is closed.
	 * <P>
	 * @throws EOFException -- if the pipe is closed and there is no more data to read.
	 */
	public MethodCallMessage nextPipeData() throws EOFException {
		// Open and close messages also release a permit without adding data, so an empty wake-up
		// loops while the pipe is open. Once closed and drained, it throws EOFException.
		do {
			blockWaitingForMessage();
			//If there are any messages left, we will return the first one,
			//otherwise we could have gotten here because the stream was closed.
			if (!fIncomingData.isEmpty())
				return fIncomingData.remove(0);
		} while (!isClosed());
		throw new EOFException();
	}

	/**
	 * Sits and waits (blocks) for a new message to arrive. When it returns, it
	 * is likely that a new message has arrived (unless the pipe was closed).
	 */
	private void blockWaitingForMessage() {
		try {
			fBlockingHelper.acquire();
		} catch (InterruptedException e) {
			// Interruption is turned into an unchecked error and is not retried.
			throw new UnexpectedExceptionError(e);
		}
	}

	/**
	 * Reads messages until the pipe is closed and returns all of them.
	 */
	public List<MethodCallMessage> readAllPipeData() {
		LinkedList<MethodCallMessage> results = new LinkedList<MethodCallMessage>();
		try {
			while (true) {
				// Ends only through EOFException, so this blocks until the pipe closes and all
				// data is drained.
				results.add(nextPipeData());
			}
		} catch (EOFException e) {
			return results;
		}
	}

	public List<MethodCallMessage> readAllPipeDataAndClose() {
		List<MethodCallMessage> result = readAllPipeData();
		close();
		return result;
	}

	@Override
	public boolean isOpen() {
		// The pipe is still open while there is still buffered data,
		if (!fIncomingData.isEmpty()) {
			return true;
		}
		// otherwise use the endpoint's own state.
		return super.isOpen();
	}

	@Override
	public boolean isClosed() {
		return !isOpen();
	}

	@Override
	public void receiveMessage(AMessage message) {
		try {
			if (message instanceof MethodCallMessage) {
				// Method calls are buffered in arrival order and are not passed to the superclass,
				// so sequence numbers are not checked here.
				fIncomingData.add((MethodCallMessage) message);
			} else
				super.receiveMessage(message);
		} finally {
			// Released in finally so a blocked reader wakes even when the superclass throws for an
			// unexpected message.
			fBlockingHelper.release();
		}
	}

	@Override
	public Object rawMethodHandler(Method method, int interfaceVersion, Object[] params) {
		// Method calls are buffered instead of dispatched, so this is not expected to be reached.
		Assertion.wilyAssert(false);
		return null;
	}

}
