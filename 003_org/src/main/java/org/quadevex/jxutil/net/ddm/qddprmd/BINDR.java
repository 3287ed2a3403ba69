/*
 * Codepoint 0x0042 field whose reading constructor builds a nested BITSTRDR from the same stream
 * and length; its writing is left to FIELD.write.
 */
package org.quadevex.jxutil.net.ddm.qddprmd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;

/**
 * BINDR
 */
public class BINDR extends FIELD
{
  public static final short CP= 0x0042;
  public BITSTRDR value;

  public BINDR(DDM ddm, int cplen) throws IOException
  {
    value= new BITSTRDR(ddm, cplen);
  }

  public BINDR()
  {
  }

  public void write(DDM ddm)
  throws IOException
  {
    super.write(ddm);
  }
}
