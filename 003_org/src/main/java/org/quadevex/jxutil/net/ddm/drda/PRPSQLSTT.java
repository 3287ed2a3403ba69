/*
 * Models a prepare-statement command whose parameters live in the inherited store keyed by code
 * point: each setter puts an object under a key and the matching getter reads it back with a cast.
 * Any other object stored under the same key makes that getter throw ClassCastException. The two
 * nested holders group the objects sent with the command and those returned in its reply.
 */
package org.quadevex.jxutil.net.ddm.drda;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.COMMAND;
import org.quadevex.jxutil.net.ddm.qddprmd.TYPDEFNAM;
import org.quadevex.jxutil.net.ddm.qddprmd.TYPDEFOVR;

/**
  * PRPSQLSTT - Prepare SQL Statement
  */
public class PRPSQLSTT extends COMMAND
{
    public static final short CP = 0x200D;

    public PRPSQLSTT()
    {
    }

    public PRPSQLSTT(DDM ddm, int length) throws IOException
    {
        super(ddm, length);
    }

    /**
     * Uses the literal key 8464 rather than a CP constant, so setRDBNAM must use the same number
     * for the pair to agree.
     */
    public RDBNAM getRDBNAM()
    {
        return (RDBNAM)get((short)8464);
    }

    public void setRDBNAM(RDBNAM rdbnam)
    {
        put((short)8464, rdbnam);
    }

    /**
     * PKGNAMCSN and PKGSN are stored under their own different CP keys, so each occupies its own
     * entry.
     */
    public PKGNAMCSN getPKGNAMCSN()
    {
        return (PKGNAMCSN)get(PKGNAMCSN.CP);
    }

    public void setPKGNAMCSN(PKGNAMCSN pkgnamcsn)
    {
        put(PKGNAMCSN.CP, pkgnamcsn);
    }

    public PKGSN getPKGSN()
    {
        return (PKGSN)get(PKGSN.CP);
    }

    public void setPKGSN(PKGSN pkgsn)
    {
        put(PKGSN.CP, pkgsn);
    }

    public RTNSQLDA getRTNSQLDA()
    {
        return (RTNSQLDA)get((short)8470);
    }

    public void setRTNSQLDA(RTNSQLDA rtnsqlda)
    {
        put((short)8470, rtnsqlda);
    }

    public static class CommandReply
    {
        public final TYPDEFNAM typdefnam;
        public final TYPDEFOVR typdefovr;
        public final SQLDARD sqldard;
        public final SQLCARD sqlcard;

        public CommandReply(TYPDEFNAM typdefnam, TYPDEFOVR typdefovr,
            SQLDARD sqldard, SQLCARD sqlcard)
        {
            this.typdefnam = typdefnam;
            this.typdefovr = typdefovr;
            this.sqldard = sqldard;
            this.sqlcard = sqlcard;
        }
    }

    public static class CommandData
    {
        public final TYPDEFNAM typdefnam;
        public final TYPDEFOVR typdefovr;
        public final SQLSTT sqlstt;

        public CommandData(SQLSTT sqlstt)
        {
            // Leaves both type-definition fields null.
            this(sqlstt, null, null);
        }

        public CommandData(SQLSTT sqlstt, TYPDEFNAM typdefnam,
            TYPDEFOVR typdefovr)
        {
            this.sqlstt = sqlstt;
            this.typdefnam = typdefnam;
            this.typdefovr = typdefovr;
        }
    }
}
