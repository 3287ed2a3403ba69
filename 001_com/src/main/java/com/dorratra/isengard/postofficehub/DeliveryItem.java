package com.dorratra.isengard.postofficehub;

import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.postoffice.Address;

/**
 * A message queued on a transport, with its destination.
 */
public final class DeliveryItem {
	/**
	 * Set to keep the stack of every caller that queues a message, so a message that cannot be
	 * written can be traced back to its sender. For debugging only.
	 */
	private static final boolean kRecordCallerStackTrace = false;

	public final AMessage fMessage;
	public final Address fAddress;

	/**
	 * Where the message was queued from; null unless kRecordCallerStackTrace is set.
	 */
	public final Throwable fCallerStackTrace;

	public DeliveryItem(AMessage message, Address address) {
		fMessage = message;
		fAddress = address;
		fCallerStackTrace = kRecordCallerStackTrace ? new Throwable("Message queued") : null;
	}
}
