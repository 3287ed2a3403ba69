package com.dorratra.isengard.postoffice;

import com.dorratra.isengard.message.AControlMessage;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This control message reports that a message could not be processed, for example because it
 * could not be deserialized. It carries the exception that caused this.
 */
public class CorruptedMessage extends AControlMessage {
	private static final long serialVersionUID = 1L;

	/**
	 * The exception thrown that led to this being emitted.
	 */
	private Throwable fException;

	/**
	 * Constructor for serialization.
	 */
	public CorruptedMessage() {
		setHubShouldDirectDeliver(true);
	}

	public CorruptedMessage(Throwable t) {
		this();
		fException = t;
	}

	public Throwable getException() {
		return fException;
	}

	/*
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(ObjectInput stream) throws IOException, ClassNotFoundException {
		super.readExternal(stream);
		fException = (Throwable) stream.readObject();
	}

	/*
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(ObjectOutput stream) throws IOException {
		super.writeExternal(stream);
		stream.writeObject(fException);
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("CorruptedMessage: ");
		buf.append(fException.toString());
		return buf.toString();
	}
}
