/*
 * Character string field stored as encoded bytes. It is built from bytes, from a String encoded in
 * CP500, or from the stream, and is written as the raw bytes.
 */
package org.quadevex.jxutil.net.ddm.qddprmd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;

/**
 * CHRSTRDR
 */
public class CHRSTRDR extends FIELD
{
  public static final short CP= 0x0009;

  private byte[] chars;

  public CHRSTRDR(byte[] chars)
  {
    this.chars= chars;
  }

  public CHRSTRDR(String str)
  throws IOException
  {
    // Throws an IOException if the CP500 charset is unavailable.
    this.chars= str.getBytes("CP500");
  }

  public CHRSTRDR(DDM ddm, int len) throws IOException
  {
    if (len < 0)
    {
      throw new IOException("invalid length: " + len);
    }
    chars= new byte[len];
    ddm.din.readFully(chars);
  }

  public void write(DDM ddm)
  throws IOException
  {
    ddm.dout.write(chars);
  }

  public String toString()
  {
    try
    {
      return super.toString()+new String(chars, "CP500");
    }
    catch(IOException e)
    {
      // Without CP500, the bytes are shown decoded with the platform default charset.
      return super.toString()+new String(chars);
    }
  }
}
