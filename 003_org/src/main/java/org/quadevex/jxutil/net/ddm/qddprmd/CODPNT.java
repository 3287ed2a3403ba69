/*
 * Help item carrying a single 2-byte codepoint, which is read and written as just those two bytes
 * with no header.
 */
package org.quadevex.jxutil.net.ddm.qddprmd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;

/**
 * CODPNT
 */
public class CODPNT extends HELP
{
  public static final short CP= 0x000C;

  private final short codpnt;

  public CODPNT(DDM ddm, int len) throws IOException
  {
    this.codpnt= ddm.din.readShort();
  }

  public void write(DDM ddm)
  throws IOException
  {
    ddm.dout.writeShort(codpnt);
  }

  public String toString()
  {
    // The short is sign-extended, so values from 0x8000 upward print as eight hex digits.
    return super.toString() + Integer.toHexString(codpnt);
  }
}
