/*
 * Represents the use-trigger-default-response flag as a BOOLEAN. Reading from a DDM stream of the
 * given length and writing back both go through the BOOLEAN superclass.
 */
package org.quadevex.jxutil.net.ddm.drda;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.BOOLEAN;
import org.quadevex.jxutil.net.ddm.qddprmd.HEXSTRDR;

/**
 *	Use Trigger Default Response.
 */
public class TRGDFTRT extends BOOLEAN {

	public static final short CP = (short) 0x213B;

	public HEXSTRDR value;

	/** (TRGDFTRT) receive */
	public TRGDFTRT( DDM ddm, int length ) throws IOException {
		super( ddm, length );
	}

	/** write( DDM ) */
	public void write( DDM ddm ) throws IOException {
		super.write( ddm );
	}
}
