package com.dorratra.isengard.messageprimitives.pipe;

import com.dorratra.isengard.message.AControlMessage;

/**
 * Internally used message to close a pipe.
 *
 */
public class PipeCloseMessage extends AControlMessage {

	/**
	 * Sent on close of an open endpoint. The receiver closes without replying.
	 */
	private static final long serialVersionUID = 6843939566735418579L;

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return super.toString() + "PipeCloseMessage";
	}

}
