/*
 * Wraps a raw byte array as the codepoint 0x0044 field. It reads exactly the announced number of
 * bytes and writes them back with no header. It can pad the bytes to a minimum length and render
 * them as text in two charsets or as a hex dump.
 */
package org.quadevex.jxutil.net.ddm.qddprmd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.quadevex.jxutil.net.ddm.DDM;

/**
 * BYTSTRDR
 */
public class BYTSTRDR extends FIELD
{
  public static final short CP= 0x0044;

  private byte[] value;

  public BYTSTRDR(byte[] value)
  {
    this.value= value;
  }

  public BYTSTRDR(DDM ddm, int cplen) throws IOException
  {
    // A negative length is rejected before any allocation, while a length of zero yields an empty
    // array.
    if (cplen < 0)
    {
      throw new IOException("invalid length: " + cplen);
    }
    value= new byte[cplen];
    ddm.din.readFully(value);
  }

  public void write(DDM ddm)
  throws IOException
  {
    ddm.dout.write(value);
  }

  /**
   * Returns the internal array itself, so any change the caller makes alters this field.
   */
  public byte[] getData()
  {
    return value;
  }

  public int getLength()
  {
    return value.length;
  }

  public String toString()
  {
    return super.toString()+this.toString(this);
  }

  public BYTSTRDR pad(byte pad, int len)
  {
    // Never truncates: a value that is already at least len bytes long is returned as this same
    // instance.
    if (value.length >= len)
    {
      return this;
    }

    // Example: value {1,2} with pad 0 and len 4 gives a new field holding {1,2,0,0}.
    byte[] padded= new byte[len];

    for (int i=0;i<value.length;i++)
    {
      padded[i]= value[i];
    }
    for (int i=value.length;i<padded.length;i++)
    {
      padded[i]= pad;
    }
    return new BYTSTRDR(padded);
  }

  public static String toString(BYTSTRDR field)
  {
    StringBuffer sb=new StringBuffer();
    // If the CP500 charset is unsupported, new String throws UnsupportedEncodingException, which
    // is an IOException, so that section is simply left out.
    try
    {
      String str = new String(field.value, "CP500");
      sb.append("{CP500}>>").append(str).append("<<");
    }
    catch (IOException e)
    {
    }
    // new String(byte[]) decodes with the platform default charset.
    sb.append("{Latin1}>>").append(new String(field.value)).append("<<\n");
    ByteArrayOutputStream baos=new ByteArrayOutputStream();
    DDM.dump(new PrintStream(baos), field.value);
    sb.append(new String(baos.toByteArray()));
    return sb.toString();
  }

  public static String toString500(BYTSTRDR field)
  {
    try
    {
      return new String(field.value, "CP500");
    }
    catch (IOException e)
    {
      throw new InternalError();
    }
  }

  public static String toStringASCII(BYTSTRDR field)
  {
    return new String(field.value);
  }

  public static String toStringBytes(BYTSTRDR field)
  {
    ByteArrayOutputStream baos=new ByteArrayOutputStream();
    PrintStream ps=new PrintStream(baos);
    // The leading newline starts the dump on its own line after the class prefix printed by
    // FDODSC.toString.
    ps.println();
    DDM.dump(ps, field.value);
    return new String(baos.toByteArray());
  }
}
