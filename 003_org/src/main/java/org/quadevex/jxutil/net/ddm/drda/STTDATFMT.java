/*
 * Represents the job default date-format setting: the receive constructor reads a CODPNTDR of the
 * given length into value, and write passes straight to the inherited STRING write.
 */
package org.quadevex.jxutil.net.ddm.drda;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.CODPNTDR;
import org.quadevex.jxutil.net.ddm.qddprmd.STRING;

/**
 *	Job Default DateFmt Setting.
 */
public class STTDATFMT extends STRING {

	public static final short CP = (short) 0x2122;

	public CODPNTDR	value;

	/** (STTDATFMT) */
	public STTDATFMT( DDM ddm, int length ) throws IOException {
		value = new CODPNTDR( ddm, length );
	}

	/** write( DDM ) */
	public void write( DDM ddm ) throws IOException {
		super.write( ddm );
	}
}
