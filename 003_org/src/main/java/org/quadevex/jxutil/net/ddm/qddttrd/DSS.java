/*
 * A DATA subtype with CP 0x0000 whose write passes straight to DATA's write; neither constructor
 * stores any state of its own.
 */
package org.quadevex.jxutil.net.ddm.qddttrd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.DATA;

/**
 *	DSS.
 */
public class DSS extends DATA {

	public static final short CP = (short) 0x0000;

	/** DSS() */
	public DSS() {
	}

	/** (DSS) */
	public DSS( DDM ddm, int length ) throws IOException {
	}

	/** write( DDM ) */
	public void write( DDM ddm ) throws IOException {
		super.write( ddm );
	}
}
