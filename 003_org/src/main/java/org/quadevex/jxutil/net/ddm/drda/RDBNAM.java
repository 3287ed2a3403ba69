/*
 * Holds an RDB name as a NAMSYMDR value. The value is either taken from the caller and padded with
 * spaces to 18 characters, or read from a DDM stream of the given length.
 */
package org.quadevex.jxutil.net.ddm.drda;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddbasd.MGRNAM;
import org.quadevex.jxutil.net.ddm.qddprmd.NAMSYMDR;

/**
 *	RDBNAM.
 */
public class RDBNAM extends MGRNAM {

	public static final short CP = (short) 0x2110;

	public NAMSYMDR value;

	/** RDBNAM( NAMSYMDR ), padded to 18 characters */
	public RDBNAM( NAMSYMDR value ) {
		this.value = value.pad( ' ', 18 );
	}

	/** (RDBNAM) */
	public RDBNAM( DDM ddm, int length ) throws IOException {
		value = new NAMSYMDR( ddm, length );
	}

	public void write( DDM ddm ) throws IOException {
		// CP goes out as a short ahead of the name, while the receive constructor reads only the
		// name and not CP.
		ddm.dout.writeShort( CP );
		value.write( ddm );
	}

	public String toString() {
		return super.toString()
			+ value;
	}
}
