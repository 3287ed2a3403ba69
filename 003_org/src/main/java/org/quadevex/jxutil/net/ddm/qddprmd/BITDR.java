/*
 * Field type for codepoint 0x0004 whose write adds nothing beyond FIELD.write.
 */
package org.quadevex.jxutil.net.ddm.qddprmd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;

/**
 * BITDR
 */
public class BITDR extends FIELD
{
  public static final short CP= 0x0004;

  public BITDR(DDM ddm, int cplen) throws IOException
  {
    throw new InternalError();
  }

  public void write(DDM ddm)
  throws IOException
  {
    super.write(ddm);
  }
}
