/*
 * Routing message that carries one Address. The address is written after the parent's fields and
 * read back in the same order. The no-arg constructor serves deserialization and leaves the
 * address null until readExternal runs.
 */
package com.dorratra.isengard.postofficehub;

import com.dorratra.isengard.postoffice.Address;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * <p>A routing message indicating that the registry is
 * available at the supplied address.</p>
 */
public class RegistryAvailableMessage extends ARoutingMessage {
	private static final long serialVersionUID = -5706747618573422145L;

	private Address fAddress;

	public RegistryAvailableMessage() {
		// Intentionally empty
	}

	public RegistryAvailableMessage( Address address ) {
		fAddress = address;
	}

	public Address getAddress() {
		return fAddress;
	}

	/**
	 * String.valueOf turns a null parent string into "null", and a null address is appended as
	 * "null" as well.
	 */
	public String toString() {
		return new StringBuilder( String.valueOf( super.toString() ) ).append( " RegistryAvailableMessage: {" ).append( fAddress ).append( "}" ).toString();
	}

	public void writeExternal( ObjectOutput out ) throws IOException {
		super.writeExternal( out );
		out.writeObject( fAddress );
	}

	public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
		super.readExternal( in );
		fAddress = ( Address ) in.readObject();
	}
}
