package org.quadevex.jxutil.net.ddm.drda;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.NAMSYMDR;
import org.quadevex.jxutil.net.ddm.qddprmd.SCALAR;

/**
  * PKGNAMCSN - RDB Package Name, Consistency Token and Section Number
  */
public final class PKGNAMCSN extends SCALAR
{
    /** Code point of the parameter type. */
    public static final short CP = 0x2113; // 8467

    private NAMSYMDR rdbnam;
    private RDBCOLID rdbcolid;
    private PKGID pkgid;
    private PKGCNSTKN pkgcnstkn;
    private PKGSN pkgsn;

    /**
      * Creates an instance of PKGNAMCSN.
      *
      * @param rdbnam The location of the database.
      * @param rdbcolid The collection of the package within the database
      * @param pkgid The name of the package within the collection
      * @param pkgcnstkn the package consistency token
      * @param pkgsn the section number of the package
      */
    public PKGNAMCSN(
        NAMSYMDR rdbnam,
        RDBCOLID rdbcolid,
        PKGID pkgid,
        PKGCNSTKN pkgcnstkn,
        PKGSN pkgsn
    )
    {
        // Arguments are stored as given, with no padding or null checks. write throws
        // NullPointerException on a null part.
        this.rdbnam = rdbnam;
        this.rdbcolid = rdbcolid;
        this.pkgid = pkgid;
        this.pkgcnstkn = pkgcnstkn;
        this.pkgsn = pkgsn;
    }

    /**
      * Construct an PKGNAMCSN from data and without a validation.
      *
      * @param ddm The DDM object to read DDMCollectionData from.
      * @param len The length of the data.
      *
      * @throws java.io.IOException
      */
    public PKGNAMCSN(DDM ddm, int len) throws IOException
    {
        // Fields are read in wire order. The database name, collection and package id are each
        // read with a length of 18, then the token and the section number. len reaches only the
        // last two, and both ignore it: the token always reads 8 bytes and the section number two.
        rdbnam = new NAMSYMDR(ddm, 18);
        rdbcolid = new RDBCOLID(ddm, 18);
        pkgid = new PKGID(ddm, 18);
        pkgcnstkn = new PKGCNSTKN(ddm, len);
        pkgsn = new PKGSN(ddm, len);
    }

    /**
      * Write the PKGNAMCSN to the DDM.  Does not include the length.
      *
      * @param ddm The DDM object to write DDMCollectionData to.
      *
      * @throws java.io.IOException
      */
    public void write(DDM ddm) throws IOException
    {
        // This literal equals CP. The parts below must stay in the same order as the stream
        // constructor reads them.
        ddm.dout.writeShort(0x2113);
        rdbnam.write(ddm);
        rdbcolid.write(ddm);
        pkgid.write(ddm);
        pkgcnstkn.write(ddm);
        pkgsn.write(ddm);
    }

    /** @return A string representation */
    public String toString()
    {
        return new StringBuffer().append(super.toString())
            .append(rdbnam)
            .append(rdbcolid)
            .append(pkgid)
            .append(pkgcnstkn)
            .append(pkgsn)
            .toString();
    }
}
