/*
 * Represents the SQL application manager at a level; it is built from a level or read from a DDM
 * stream, and writes CP followed by the inherited mgrlvln, both as shorts.
 */
package org.quadevex.jxutil.net.ddm.drda;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddbasd.MANAGER;

/**
 *	SQL Application Manager.
 */
public class SQLAM extends MANAGER {

	public static final short CP = (short) 0x2407;

	/** SQLAM( level ) */
	public SQLAM( short level ) {
		super( level );
	}

	/** (SQLAM) */
	public SQLAM( DDM ddm, int length ) throws IOException {
		super( ddm, length );
	}

	public void write( DDM ddm ) throws IOException {
		ddm.dout.writeShort( CP );
		ddm.dout.writeShort( mgrlvln );
	}
}
