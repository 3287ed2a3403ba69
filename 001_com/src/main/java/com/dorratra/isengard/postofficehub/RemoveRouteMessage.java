/*
 * Routing message naming one post office specifier that can no longer be reached. The specifier is
 * written as an object after the parent's fields and read back in that order, so readExternal must
 * mirror writeExternal step for step. The no-arg constructor is for deserialization and leaves the
 * specifier null until then.
 */
package com.dorratra.isengard.postofficehub;

import com.dorratra.isengard.postoffice.PostOfficeSpecifier;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This indicates that the particular post office is not reachable anymore
 */
public class RemoveRouteMessage extends ARoutingMessage {
	private static final long serialVersionUID = 7156933391558669023L;

	/**
	 * Post office that is no longer reachable.
	 */
	private PostOfficeSpecifier fPostOffice;

	public RemoveRouteMessage() {
		// Intentionally empty
	}

	public RemoveRouteMessage( PostOfficeSpecifier postOffice ) {
		fPostOffice = postOffice;
	}

	public PostOfficeSpecifier getPostOffice() {
		return fPostOffice;
	}

	public String toString() {
		return new StringBuilder( String.valueOf( super.toString() ) ).append( "[RemoveRouteMessage: " ).append( fPostOffice ).append( "]" ).toString();
	}

	/***************************************************************/
	/******************** Externalizable Methods *******************/
	/***************************************************************/

	public void writeExternal( ObjectOutput out ) throws IOException {
		super.writeExternal( out );
		out.writeObject( fPostOffice );
	}

	public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
		super.readExternal( in );
		// The cast throws ClassCastException if the stream holds an object of another type at this
		// position.
		fPostOffice = ( PostOfficeSpecifier ) in.readObject();
	}
}
