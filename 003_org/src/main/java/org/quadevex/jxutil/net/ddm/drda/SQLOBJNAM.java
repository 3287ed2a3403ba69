/*
 * Carries an SQL object name as FDODTA data, built from a BYTSTRDR or read from a DDM stream of
 * the given length.
 */
package org.quadevex.jxutil.net.ddm.drda;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddbasd.FDODTA;
import org.quadevex.jxutil.net.ddm.qddprmd.BYTSTRDR;

/**
 *	SQL Object Name.
 */
public class SQLOBJNAM extends FDODTA {

	public static final short CP = (short) 0x243E;

	public SQLOBJNAM( BYTSTRDR value ) {
		super( value );
	}

	/** (SQLOBJNAM) Receive constructor */
	public SQLOBJNAM( DDM ddm, int length ) throws IOException {
		super( ddm, length );
	}

	/** write( DDM ) */
	public void write( DDM ddm ) throws IOException {
		// CP goes out first, then the inherited value through ddm.write rather than through the
		// superclass write.
		ddm.dout.writeShort( CP );
		ddm.write( value );
	}
}
