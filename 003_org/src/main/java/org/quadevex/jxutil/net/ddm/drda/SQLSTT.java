/*
 * Carries an SQL statement as FDODTA data, built from a BYTSTRDR or read from a DDM stream of the
 * given length.
 */
package org.quadevex.jxutil.net.ddm.drda;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddbasd.FDODTA;
import org.quadevex.jxutil.net.ddm.qddprmd.BYTSTRDR;

/**
 *	SQL Statement.
 */
public class SQLSTT extends FDODTA {

	public static final short CP = (short) 0x2414;

	public SQLSTT( BYTSTRDR value ) throws IOException {
		super( value );
	}

	/** (SQLSTT) */
	public SQLSTT( DDM ddm, int length ) throws IOException {
		super( ddm, length );
	}

	/** write( DDM ) */
	public void write( DDM ddm ) throws IOException {
		// CP is written before the statement, which the inherited FDODTA write then encodes.
		ddm.dout.writeShort( CP );
		super.write( ddm );
	}
}
