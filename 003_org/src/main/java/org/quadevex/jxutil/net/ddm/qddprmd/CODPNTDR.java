/*
 * Codepoint 0x0064 field that holds one 16-bit codepoint value and writes it without any header.
 */
package org.quadevex.jxutil.net.ddm.qddprmd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;

/**
 * CODPNTDR
 */
public class CODPNTDR extends FIELD
{
  public static final short CP= 0x0064;
  private final short value;

  public CODPNTDR(short value)
  {
    this.value= value;
  }

  public CODPNTDR(DDM ddm, int cplen) throws IOException
  {
    value= ddm.din.readShort();
  }

  public void write(DDM ddm)
  throws IOException
  {
    ddm.dout.writeShort(value);
  }

  public String toString()
  {
    // Example: a value read as (short)0xC001 becomes int -16383 and prints as "ffffc001".
    return super.toString()+Integer.toHexString(value);
  }
}
