/*
 * Abstract collection with codepoint 0x000E whose constructors pass straight through to
 * COLLECTION's empty, given-map and stream-reading forms.
 */
package org.quadevex.jxutil.net.ddm.qddprmd;

import java.io.IOException;
import java.util.Map;

import org.quadevex.jxutil.net.ddm.DDM;

/**
 * COMMAND
 */
public abstract class COMMAND extends COLLECTION
{
  public static final short CP= 0x000E;

  protected COMMAND()
  {
    super();
  }

  protected COMMAND(Map map)
  {
    super(map);
  }

  public COMMAND(DDM ddm, int len)
  throws IOException
  {
    super(ddm, len);
  }
}
