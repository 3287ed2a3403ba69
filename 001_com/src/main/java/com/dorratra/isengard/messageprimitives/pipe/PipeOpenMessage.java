package com.dorratra.isengard.messageprimitives.pipe;

import com.dorratra.isengard.message.AControlMessage;

/**
 * Internally used message to open a pipe.
 *
 */
public class PipeOpenMessage extends AControlMessage {

	/**
	 * Sent on connect. The receiver records the sender as its peer, or replies with a close if it
	 * is not open.
	 */
	private static final long serialVersionUID = -6410916292250631452L;

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return super.toString() + "PipeOpenMessage";
	}

}
