package org.quadevex.jxutil.net.ddm.drda;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.NAMSYMDR;
import org.quadevex.jxutil.net.ddm.qddprmd.SCALAR;

/**
  * PKGNAMCT - Package Name and Consistency Token
  */
public final class PKGNAMCT extends SCALAR
{
    /** Code point of the parameter type. */
    public static final short CP = 0x2112; // 8466

    /**
     * These fields are public and non-final. A caller can replace a part after construction,
     * bypassing the padding the constructor applies.
     */
    public NAMSYMDR rdbnam;
    public RDBCOLID rdbcolid;
    public PKGID pkgid;
    public PKGCNSTKN pkgcnstkn;

    /**
      * Creates an instance of PKGNAMCT.
      *
      * @param rdbnam The database location name, padded to 18 characters
      * @param rdbcolid The package collection name
      * @param pkgid The name of the package within the collection
      * @param pkgcnstkn the package consistency token
      */
    public PKGNAMCT(
        NAMSYMDR rdbnam,
        RDBCOLID rdbcolid,
        PKGID pkgid,
        PKGCNSTKN pkgcnstkn
    )
    {
        // Only the database name is padded here, to 18 characters with spaces. The collection and
        // package id are kept as passed. A null rdbnam throws NullPointerException.
        this.rdbnam = rdbnam.pad(' ', 18);
        this.rdbcolid = rdbcolid;
        this.pkgid = pkgid;
        this.pkgcnstkn = pkgcnstkn;
    }

    /**
      * Construct an PKGNAMCT from data and without a validation.  This is not
      * currently implemented.
      *
      * @param ddm The DDM object to read DDMCollectionData from.
      * @param len The length of the data.
      *
      * @throws java.io.IOException
      */
    public PKGNAMCT(DDM ddm, int len) throws IOException
    {
        throw new InternalError();
    }

    /**
      * Write the PKGNAMCT to the DDM.  Does not include the length.
      *
      * @param ddm The DDM object to write DDMCollectionData to.
      *
      * @throws java.io.IOException
      */
    public void write(DDM ddm) throws IOException
    {
        // The two-byte code point is written first. The parts then follow in the same order as
        // PKGNAMCSN, without the section number.
        ddm.dout.writeShort(CP); // 0x2112
        rdbnam.write(ddm);
        rdbcolid.write(ddm);
        pkgid.write(ddm);
        pkgcnstkn.write(ddm);

    }

    /** @return A string representation */
    public String toString()
    {
        return new StringBuffer().append(super.toString())
            .append(rdbnam)
            .append(rdbcolid)
            .append(pkgid)
            .append(pkgcnstkn)
            .toString();
    }
}
