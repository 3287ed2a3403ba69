/*
 * String item whose payload is held in a BYTSTRDR of the given length. Writing emits just those
 * bytes, and toString shows them as a hex dump starting on a new line.
 */
package org.quadevex.jxutil.net.ddm.qddprmd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;

/**
 * FDODSC
 */
public class FDODSC extends STRING
{
  public static final short CP= 0x0010;

  private BYTSTRDR value;

  public FDODSC(DDM ddm, int len) throws IOException
  {
    value = new BYTSTRDR(ddm, len);
  }

  public byte[] getData()
  {
    return value.getData();
  }

  public void write(DDM ddm)
  throws IOException
  {
    value.write(ddm);
  }

  public String toString()
  {
    return super.toString() + BYTSTRDR.toStringBytes(value);
  }
}
