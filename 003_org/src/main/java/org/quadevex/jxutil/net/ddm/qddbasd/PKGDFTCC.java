/*
 * Collection of default CCSID parameters, each kept in the inherited COLLECTION under its own code
 * point: 0x119C for CCSIDSBC, 0x119D for CCSIDDBC and 0x119E for CCSIDMBC. Getters cast whatever
 * is stored under the key.
 */
package org.quadevex.jxutil.net.ddm.qddbasd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.COLLECTION;

/**
 * PKGDFTCC (Package Default CCSIDs) 
 */
public class PKGDFTCC extends COLLECTION {

    public static final short CP =
        (short) 0x119A;
    
    public PKGDFTCC() {}
    
    public PKGDFTCC(DDM packet, int elen) throws IOException {
        super(packet, elen);
    }

    public CCSIDSBC getCCSIDSBC() {
        // A value of another type stored under 0x119C makes this cast throw ClassCastException;
        // getter and setter must keep using the same literal key.
        return (CCSIDSBC) get((short) 0x119C);
    }

    public void setCCSIDSBC(CCSIDSBC ccsidsbc) {
        put((short) 0x119C,ccsidsbc);
    }

    public CCSIDDBC getCCSIDDBC() {
        return (CCSIDDBC) get((short) 0x119D);
    }

    public void setCCSIDDBC(CCSIDDBC ccsiddbc) {
        put((short) 0x119D,ccsiddbc);
    }

    public CCSIDMBC getCCSIDMBC() {
        return (CCSIDMBC) get((short) 0x119E);
    }

    public void setCCSIDMBC(CCSIDMBC ccsidmbc) {
        put((short) 0x119E,ccsidmbc);
    }

}
