/*
 * A reply message whose severity code, code point, database name and diagnostic are held in the
 * RPYMSG parameter map. Each accessor reads or replaces one entry keyed by its code point.
 */
package org.quadevex.jxutil.net.ddm.qddbasd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.CODPNT;
import org.quadevex.jxutil.net.ddm.drda.RDBNAM;

public class CMDNSPRM extends RPYMSG {
    public static final short CP = (short)0x1250;

    /**
     * Parsing is left to RPYMSG; this class only adds typed views over the stored entries.
     */
    public CMDNSPRM(DDM ddm, int len) throws IOException {
	super(ddm, len);
    }

    public SVRCOD getSVRCOD() {
	return (SVRCOD)get((short)0x1149);
    }
    public void setSVRCOD(SVRCOD svrcod) {
	put((short)0x1149, svrcod);
    }

    public CODPNT getCODPNT() {
	return (CODPNT)get((short)0x000C);
    }
    public void setCODPNT(CODPNT codpnt) {
	put((short)0x000C, codpnt);
    }

    public RDBNAM getRDBNAM() {
	return (RDBNAM)get((short)0x2110);
    }
    public void setRDBNAM(RDBNAM rdbnam) {
	put((short)0x2110, rdbnam);
    }

    public SRVDGN getSRVDGN() {
	return (SRVDGN)get((short)0x1153);
    }
    public void setSRVDGN(SRVDGN svrdgn) {
	put((short)0x1153, svrdgn);
    }
    
}
