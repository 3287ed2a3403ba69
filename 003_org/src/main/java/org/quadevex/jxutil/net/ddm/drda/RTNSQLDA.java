/*
 * Models the return-SQLDA flag as a BOOLEAN with two shared instances, YES holding 0xf1 and NO
 * holding 0xf0. Instances read from a DDM stream can be mapped back onto those two through
 * readResolve, and write puts CP in front of the BOOLEAN encoding.
 */
package org.quadevex.jxutil.net.ddm.drda;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.BOOLEAN;

/**
 *	Return SQLDA.
 */
public final class RTNSQLDA extends BOOLEAN {

	public static final short CP = (short) 0x2116;

	public static final RTNSQLDA YES = new RTNSQLDA( (int) 0xf1 );
	public static final RTNSQLDA NO = new RTNSQLDA( (int) 0xf0 );
	/**
	 * Asking for the default yields the very same instance as NO.
	 */
	public static final RTNSQLDA DEFAULT = NO;

	/** RTNSQLDA( value ) */
	private RTNSQLDA( int value ) {
		super( value );
	}

	/** (RTNSQLDA) */
	public RTNSQLDA( DDM ddm, int length ) throws IOException {
		super( ddm, length );
	}

	/** readResolve */
	public Object readResolve() {
		// Returns the shared NO for 0xf0 or YES for 0xf1; any other value, for example 0xf2,
		// returns this object unchanged.
		switch ( value ) {
			case 0xf0:	return NO;
			case 0xf1:	return YES;
		}
		return this;
	}

	/** write( DDM ) */
	public void write( DDM ddm ) throws IOException {
		ddm.dout.writeShort( CP );
		super.write( ddm );
	}

	public String toString() {
		StringBuffer buf = new StringBuffer( "RTNSQLDA(" );
		switch ( value ) {
			case 0xf0:	buf.append( "Do not return the SQLDA." ); break;
			case 0xf1:	buf.append( "Return the SQLDA." ); break;
			default:	buf.append( "Unknown " ).append( Integer.toHexString( value ) );
		}
		buf.append( ')' );
		return buf.toString();
	}
}
