package com.dorratra.isengard.postofficehub;

import com.dorratra.isengard.message.AControlMessage;

/**
 * Base class of the messages hubs exchange about their routes: a hub handles them itself and
 * never passes them to a post office.
 */
public abstract class ARoutingMessage extends AControlMessage {
	private static final long serialVersionUID = 3021575462404573215L;
}
