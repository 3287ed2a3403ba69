/*
 * A command whose parameters live in the COMMAND map, keyed by code point. Each get/set pair reads
 * or replaces one entry, and the getter casts the entry to its type.
 */
package org.quadevex.jxutil.net.ddm.qddbasd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.COMMAND;
import org.quadevex.jxutil.net.ddm.drda.RDBNAM;

public class ACCSEC extends COMMAND {
    public static final short CP = (short)0x106D;

    public ACCSEC(DDM data, int length) throws IOException {
	super(data, length);
    }

    /**
     * Starts with only the security mechanism set, under the same code point that setSECMEC uses.
     */
    public ACCSEC(SECMEC secmec) {
	put((short)0x11A2, secmec);
    }

    public SECMGRNM getSECMGRNM() {
	return (SECMGRNM)get((short)0x1196);
    }
    public void setSECMGRNM(SECMGRNM secmgrnm) {
	put((short)0x1196, secmgrnm);
    }

    public SECMEC getSECMEC() {
	return (SECMEC)get((short)0x11A2);
    }
    public void setSECMEC(SECMEC secmec) {
	put((short)0x11A2, secmec);
    }

    public RDBNAM getRDBNAM() {
	return (RDBNAM)get((short)0x2110);
    }
    public void setRDBNAM(RDBNAM rdbnam) {
	put((short)0x2110, rdbnam);
    }

    public SECTKN getSECTKN() {
	return (SECTKN)get((short)0x11DC);
    }
    public void setSECTKN(SECTKN sectkn) {
	put((short)0x11DC, sectkn);
    }
}
