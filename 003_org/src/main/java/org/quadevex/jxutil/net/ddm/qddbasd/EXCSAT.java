/*
 * The exchange-attributes command, a COMMAND whose parameters sit in its map keyed by code point.
 * Every getter casts the stored entry and every setter replaces it. The EXTNAM pair keys on
 * EXTNAM.CP; the others use literal code points.
 */
package org.quadevex.jxutil.net.ddm.qddbasd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.COMMAND;

public class EXCSAT extends COMMAND {
    public static final short CP = (short)0x1041;

    /**
     * Creates the command without setting any of these parameters; fill them through the setters
     * before sending.
     */
    public EXCSAT() { 
    }

    public EXCSAT(DDM ddm, int len) throws IOException {
	super(ddm, len);
    }

    public EXTNAM getEXTNAM() {
	return (EXTNAM)get(EXTNAM.CP);
    }
    public void setEXTNAM(EXTNAM extnam) {
	put(EXTNAM.CP, extnam);
    }

    public MGRLVLLS getMGRLVLLS() {
	return (MGRLVLLS)get((short)0x1404);
    }
    public void setMGRLVLLS(MGRLVLLS mgrlvls) {
	put((short)0x1404, mgrlvls);
    }
    
    public SPVNAM getSPVNAM() {
	return (SPVNAM)get((short)0x115D);
    }
    public void setSPVNAM(SPVNAM spvnam) {
	put((short)0x115D, spvnam);
    }
    
    public SRVCLSNM getSRVCLSNM() {
	return (SRVCLSNM)get((short)0x1147);
    }
    public void setSRVCLSNM(SRVCLSNM srvclsnm) {
	put((short)0x1147, srvclsnm);
    }
    
    public SRVNAM getSRVNAM() {
	return (SRVNAM)get((short)0x116D);
    }
    public void setSRVNAM(SRVNAM srvnam) {
	put((short)0x116D, srvnam);
    }
    
    public SRVRLSLV getSRVRLSLV() {
	return (SRVRLSLV)get((short)0x115A);
    }
    public void setSRVRLSLV(SRVRLSLV srvrlslv) {
	put((short)0x115A, srvrlslv);
    }
    
}
