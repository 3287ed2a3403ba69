package com.dorratra.isengard.message;

/**
 * Base class of the messages that the messaging itself sends (pings, pipe and stream control,
 * undeliverable reports, routing). A control message that finds no route is dropped without
 * being reported back to its sender.
 */
public abstract class AControlMessage extends AMessage {
	private static final long serialVersionUID = -5436393513062906683L;
}
