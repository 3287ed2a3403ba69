package com.dorratra.isengard.postofficehub;

import com.dorratra.isengard.postoffice.PostOfficeSpecifier;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This message indicates that a route is being added
 * for a particular post office and that post office
 * is becoming available from the specified number
 * of hops.
 */
public class AddRouteMessage extends ARoutingMessage {
	private static final long serialVersionUID = 6903200396372336727L;

	private PostOfficeSpecifier fPostOffice;

	private int fHops;

	/**
	 * Needed for Externalizable deserialization. The fields are filled by readExternal.
	 */
	public AddRouteMessage() {
		// Intentionally empty
	}

	public AddRouteMessage( PostOfficeSpecifier postOffice, int hops ) {
		fPostOffice = postOffice;
		fHops = hops;
	}

	public PostOfficeSpecifier getPostOffice() {
		return fPostOffice;
	}

	public int getHops() {
		return fHops;
	}

	public String toString() {
		return new StringBuilder( String.valueOf( super.toString() ) ).append( "[AddRouteMessage: " ).append( fPostOffice ).append( "]" ).toString();
	}

	/***************************************************************/
	/******************** Externalizable Methods *******************/
	/***************************************************************/

	public void writeExternal( ObjectOutput out ) throws IOException {
		// Superclass state is written first. readExternal must read in the same order: superclass,
		// post office, hops.
		super.writeExternal( out );
		out.writeObject( fPostOffice );
		out.writeInt( fHops );
	}

	public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
		super.readExternal( in );
		// The cast throws ClassCastException if the stream holds any other type here.
		fPostOffice = ( PostOfficeSpecifier ) in.readObject();
		fHops = in.readInt();
	}
}
