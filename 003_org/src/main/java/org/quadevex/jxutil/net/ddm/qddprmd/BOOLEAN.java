/*
 * Scalar that holds one unsigned byte, meant to be FALSE or TRUE, and reads and writes it as that
 * single byte with no codepoint.
 */
package org.quadevex.jxutil.net.ddm.qddprmd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;

/**
 * BOOLEAN
 */
public class BOOLEAN extends SCALAR
{
  public static final short CP= 0x0006;

  public static final int FALSE= 0xF0;
  public static final int TRUE= 0xF1;

  protected int value;

  public BOOLEAN(int value)
  {
    this.value= value;
  }

  public BOOLEAN(DDM ddm, int len)
  throws IOException
  {
    // The unsigned read keeps value in the range 0..255, so it can equal TRUE or FALSE directly.
    this.value= ddm.din.readUnsignedByte();
  }

  public void write(DDM ddm)
  throws IOException
  {
    // write(int) emits only the low 8 bits of value.
    ddm.dout.write(value);
  }

  public String toString()
  {
    // For example, TRUE prints as "f1" after the class prefix.
    return super.toString()+Integer.toHexString(value);
  }
}
