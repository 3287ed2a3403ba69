/*
 * Holds an 8-bit binary value that is written as a 2-byte codepoint followed by one byte, while
 * the reading constructor takes only the single value byte.
 */
package org.quadevex.jxutil.net.ddm.qddprmd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;

/**
 * BIN8
 */
public class BIN8 extends BIN
{
  protected final byte value;

  public BIN8(byte value)
  {
    this.value = value;
  }

  public BIN8(DDM ddm, int len)
  throws IOException
  {
    this.value= ddm.din.readByte();
  }

  public final void write(DDM ddm)
  throws IOException
  {
    ddm.dout.writeShort(getCP());
    ddm.dout.writeByte(value);
  }
}
