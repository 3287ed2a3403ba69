/*
 * Receive-only SQLCARD reply object: its one constructor passes the DDM stream and length to
 * FDODTA, and no write is defined here.
 */
package org.quadevex.jxutil.net.ddm.drda;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddbasd.FDODTA;

/**
 *	SQL Communications Area Reply Data.
 */
public class SQLCARD extends FDODTA {

	public static final short CP = (short) 0x2408;

	/** (SQLCARD) Receive */
	public SQLCARD( DDM ddm, int length ) throws IOException {
		super( ddm, length );
	}
}
