/*
 * Holds an RDB column identifier as a NAMSYMDR name. The name is either given by the caller and
 * padded with spaces to 18 characters, or read from a DDM stream of the given length.
 */
package org.quadevex.jxutil.net.ddm.drda;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.FIELD;
import org.quadevex.jxutil.net.ddm.qddprmd.NAMSYMDR;

/**
 *	RDB Column Identifier.
 */
public class RDBCOLID extends FIELD {

	public static final short CP = (short) 0x2108;

	// fields
	private NAMSYMDR name;

	/** RDBCOLID( NAMSYMDR ), padded to 18 characters */
	public RDBCOLID( NAMSYMDR name ) {
		this.name = name.pad( ' ', 18 );
	}

	/** (RDBCOLID) */
	public RDBCOLID( DDM ddm, int length ) throws IOException {
		name = new NAMSYMDR( ddm, length );
	}

	/**
	 * Writes only the name's own encoding; unlike RDBNAM, no CP is written first.
	 */
	public void write( DDM ddm ) throws IOException {
		name.write( ddm );
	}

	public String toString() {
		return super.toString()
			+ name;
	}
}
