/*
 * Routing acknowledgement that carries no data of its own; its text form is the parent's text with
 * "[AckMessage]" appended.
 */
package com.dorratra.isengard.postofficehub;

/**
 * An acknowledgement routing message.
 */
public class AckMessage extends ARoutingMessage {
	
	private static final long serialVersionUID = -2779311677760757329L;

	public String toString() {
		return new StringBuilder( String.valueOf( super.toString() ) ).append( "[AckMessage]" ).toString();
	}
	
}
