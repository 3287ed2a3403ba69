package com.dorratra.isengard.postoffice;

import com.dorratra.isengard.message.AControlMessage;
import com.dorratra.isengard.message.AMessage;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This control message is sent when the Post Office is unable to deliver a
 * message that the client has sent. This message contains the message that was
 * undeliverable, the destination address, a human-readable explanation of the
 * failure, and an optional exception that occurred while trying to send it or
 * process it.
 */
public class MessageUndeliverableMessage extends AControlMessage {
	private static final long serialVersionUID = 820182987826114183L;
	/**
	 * The message that was undeliverable.
	 */
	private AMessage fMessage;

	/**
	 * The address to which the message could not be delivered.
	 */
	private Address fAddress;

	/**
	 * The reason the message could not be delivered.
	 */
	private String fReason;

	/**
	 * Any exception that occurred during the delivery of the message.
	 */
	private Throwable fException;

	/**
	 * Constructor for serialization.
	 */
	public MessageUndeliverableMessage() {
		setHubShouldDirectDeliver(true);
	}

	public MessageUndeliverableMessage(String reason, Throwable t) {
		this();
		fReason = reason;
		fException = t;
	}

	public MessageUndeliverableMessage(AMessage message, Address address, String reason, Throwable t) {
		this(reason, t);
		fMessage = message;
		fAddress = address;
	}

	public AMessage getMessage() {
		return fMessage;
	}

	public Address getAddress() {
		return fAddress;
	}

	public String getReason() {
		return fReason;
	}

	public Throwable getException() {
		return fException;
	}

	/*
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(ObjectInput stream) throws IOException, ClassNotFoundException {
		super.readExternal(stream);
		fMessage = (AMessage) stream.readObject();
		fAddress = (Address) stream.readObject();
		fReason = stream.readUTF();
		fException = (Throwable) stream.readObject();
	}

	/*
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(ObjectOutput stream) throws IOException {
		super.writeExternal(stream);
		stream.writeObject(fMessage);
		stream.writeObject(fAddress);
		stream.writeUTF(fReason);
		stream.writeObject(fException);
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder(super.toString());
		buf.append(" MessageUndeliverableMessage: {");
		if (fMessage != null) {
			buf.append(fMessage.toString(fAddress));
		} else {
			buf.append("<null message>");
		}
		buf.append("} Reason: ");
		buf.append(fReason);
		return buf.toString();
	}
}
