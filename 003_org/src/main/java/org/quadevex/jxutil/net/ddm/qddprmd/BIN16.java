/*
 * Holds a 16-bit binary value that is written as its codepoint followed by the value, while the
 * reading constructor takes only the bare value from the stream.
 */
package org.quadevex.jxutil.net.ddm.qddprmd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;

/**
 * BIN16
 */
public class BIN16 extends BIN
{
  protected final short value;

  public BIN16(short value)
  {
    this.value = value;
  }

  public BIN16(DDM ddm, int len)
  throws IOException
  {
    this.value= ddm.din.readShort();
  }

  public final void write(DDM ddm)
  throws IOException
  {
    // getCP() returns an int, and writeShort keeps only its low 16 bits.
    ddm.dout.writeShort(getCP());
    ddm.dout.writeShort(value);
  }
}
