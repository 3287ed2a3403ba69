package org.quadevex.jxutil.net.ddm.drda;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddbasd.FDODTA;

/**
 *	SQL Descriptor Area Record Descriptor command data.
 */
public class SQLDARD extends FDODTA {

	public static final short CP = (short)0x2411;

	/** (SQLDARD) */
	public SQLDARD( DDM ddm, int length ) throws IOException {
		// Receive only: instances are built from ddm with the length the caller supplies.
		super( ddm, length );
	}

	/** toString() */
	public String toString() {
		return super.toString();
	}
}
