/*
 * Represents the job default decimal-delimiter setting as a STRING subtype with a public CODPNTDR
 * value field, whose write passes straight to the inherited STRING write.
 */
package org.quadevex.jxutil.net.ddm.drda;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.CODPNTDR;
import org.quadevex.jxutil.net.ddm.qddprmd.STRING;

/**
 *	Job Default DecDel Setting.
 */
public class STTDECDEL extends STRING {

	public static final short CP = (short) 0x2121;

	public CODPNTDR value;

	/** (STTDECDEL) */
	public STTDECDEL( DDM ddm, int length ) throws IOException {
	}

	/** write( DDM ) */
	public void write( DDM ddm ) throws IOException {
		super.write( ddm );
	}
}
