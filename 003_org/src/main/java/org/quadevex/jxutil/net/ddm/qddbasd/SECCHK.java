/*
 * Security-check command whose parameters live in the inherited COMMAND, each keyed by its class's
 * CP constant, except RDBNAM, which uses the literal 0x2110. The building constructor seeds only
 * SECMEC. Callers add SECMGRNM, SECTKN, PASSWORD, NEWPASSWORD, USRID or RDBNAM through the
 * setters, and each getter casts the stored value back to its type.
 */
package org.quadevex.jxutil.net.ddm.qddbasd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.COMMAND;
import org.quadevex.jxutil.net.ddm.drda.RDBNAM;

/**
 * SECCHK (Security Check) 
 */
public class SECCHK extends COMMAND {

    public static final short CP =
        (short) 0x106E;
    
    public SECCHK(SECMEC secmec) {
        // Stores the mechanism under SECMEC.CP, the same key getSECMEC and setSECMEC use.
        put(SECMEC.CP, secmec);
    }

    public SECCHK(DDM packet, int elen) throws IOException {
        // Incoming parameters are parsed entirely by COMMAND.
        super(packet, elen);
    }

    public SECMGRNM getSECMGRNM() {
        return (SECMGRNM) get(SECMGRNM.CP);
    }

    public void setSECMGRNM(SECMGRNM secmgrnm) {
        put(SECMGRNM.CP,secmgrnm);
    }

    public SECMEC getSECMEC() {
        return (SECMEC) get(SECMEC.CP);
    }

    public void setSECMEC(SECMEC secmec) {
        put(SECMEC.CP,secmec);
    }

    public SECTKN getSECTKN() {
        return (SECTKN) get(SECTKN.CP);
    }

    public void setSECTKN(SECTKN sectkn) {
        put(SECTKN.CP,sectkn);
    }

    public PASSWORD getPASSWORD() {
        return (PASSWORD) get(PASSWORD.CP);
    }

    public void setPASSWORD(PASSWORD password) {
        put(PASSWORD.CP,password);
    }

    public NEWPASSWORD getNEWPASSWORD() {
        return (NEWPASSWORD) get(NEWPASSWORD.CP);
    }

    public void setNEWPASSWORD(NEWPASSWORD newpassword) {
        put(NEWPASSWORD.CP,newpassword);
    }

    public USRID getUSRID() {
        return (USRID) get(USRID.CP);
    }

    public void setUSRID(USRID usrid) {
        put(USRID.CP,usrid);
    }

    /* RDBNAM (0x2110), optional */
    public RDBNAM getRDBNAM() {
        // The getter and setter must share this literal key, or the stored RDBNAM is not found.
        return (RDBNAM) get((short) 0x2110);
    }

    public void setRDBNAM(RDBNAM rdbnam) {
        put((short) 0x2110,rdbnam);
    }

}
