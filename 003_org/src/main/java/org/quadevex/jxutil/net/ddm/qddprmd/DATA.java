/*
 * Root item type that gives subclasses a reflected codepoint, a default write, and a
 * name-and-codepoint prefix for toString.
 */
package org.quadevex.jxutil.net.ddm.qddprmd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;

/**
 * DATA
 */
public abstract class DATA
{
  public static final short CP= 0x003C;

  /**
   * codepoint reflected via CP attribute of actual class
   */
  public int getCP()
  {
    // getField finds public fields and also searches superclasses, so a class without its own CP
    // reports its nearest ancestor's CP; any failure becomes InternalError.
    try
    {
      return ((Number) getClass().getField("CP").get(null)).intValue();
    }
    catch (Exception e)
    {
      throw new InternalError(e.toString());
    }
  }

  public void write(DDM ddm)
  throws IOException
  {
    throw new InternalError("notimplemented");
  }

  public String toString()
  {
    String cname=getClass().getName();
    if(cname.startsWith("org.quadevex.jxutil.net.ddm."))
    {
      cname=cname.substring("org.quadevex.jxutil.net.ddm.".length());
      // Example: org.quadevex.jxutil.net.ddm.qddprmd.BOOLEAN becomes "BOOLEAN[6]: ".
      cname=cname.substring(cname.indexOf('.')+1);
    }
    return cname + "[" + Integer.toHexString(getCP()) + "]: ";
  }
}
