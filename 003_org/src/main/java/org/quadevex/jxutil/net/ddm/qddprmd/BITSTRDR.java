/*
 * Codepoint 0x0005 field wrapping a BITDR, which its reading constructor creates from the same
 * stream and length; the no-argument constructor leaves value null.
 */
package org.quadevex.jxutil.net.ddm.qddprmd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;

/**
 * BITSTRDR
 */
public class BITSTRDR extends FIELD
{
  public static final short CP= 0x0005;
  public BITDR value;

  public BITSTRDR(DDM ddm, int cplen) throws IOException
  {
    value= new BITDR(ddm, cplen);
  }

  public BITSTRDR()
  {
  }

  public void write(DDM ddm)
  throws IOException
  {
    super.write(ddm);
  }
}
