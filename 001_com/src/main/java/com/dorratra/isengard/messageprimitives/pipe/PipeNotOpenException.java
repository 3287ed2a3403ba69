package com.dorratra.isengard.messageprimitives.pipe;

import com.dorratra.isengard.messageprimitives.ConnectionException;

/**
 * Thrown when a method is called on a pipe endpoint that is not open.
 */
public class PipeNotOpenException extends ConnectionException {
	private static final long serialVersionUID = -2896012741185617385L;

	public PipeNotOpenException() {
		super("The pipe is not open");
	}
}
